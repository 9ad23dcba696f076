/*
 * Tests the area picker. The server's area tree is shown as a flat list, with each parent before
 * its children. Only district rows are black and selectable; province and city rows are grey, and
 * clicking them leaves the picker open. Choosing a district finishes the picker with RESULT_OK and
 * that LotArea in the "extra_lot_area" extra. A stopped server, an expired token and an error page
 * each end with a toast.
 */
package com.elrivia.customservice.activity;

import static com.elrivia.customservice.activity.ParkingRecordActivityTest.layout;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.row;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.rowText;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.datamodel.jsonmodel.LotArea;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LotAreaActivityTest extends AppTestBase {

    @Test
    public void flattensTreeParentFirstAndOnlyDistrictsCanBeChosen() {
        signIn();
        LotAreaActivity picker = Robolectric.buildActivity(LotAreaActivity.class).setup().get();
        RecyclerView areas = picker.findViewById(R.id.lot_area_list);
        waitRows(areas, 6);
        // A 4000 px layout gives all six rows a bound holder, so the loop below can read each one.
        layout(areas, 4000);
        String[] names = {"浙江省", "杭州市", "西湖区", "上城区", "宁波市", "海曙区"};
        boolean[] district = {false, false, true, true, false, true};
        int grey = context.getResources().getColor(android.R.color.darker_gray);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], rowText(areas, i, R.id.lot_area_name));
            int color = ((TextView) row(areas, i).findViewById(R.id.lot_area_name)).getCurrentTextColor();
            // The row's name is the assertion message, so a failing colour check names the row.
            assertEquals(names[i], district[i] ? Color.BLACK : grey, color);
        }
        row(areas, 0).performClick();
        row(areas, 1).performClick();
        // Province and city rows are clicked first; none of them may end the picker.
        row(areas, 4).performClick();
        assertFalse(picker.isFinishing());

        row(areas, 5).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        LotArea area = (LotArea) shadowOf(picker).getResultIntent().getSerializableExtra("extra_lot_area");
        assertEquals("330203", area.getAreaCode());
        assertEquals("海曙区", area.getAreaName());
    }

    @Test
    public void networkErrorShowsToast() {
        signIn();
        server.stop();
        Robolectric.buildActivity(LotAreaActivity.class).setup();
        waitForToast(context.getString(R.string.network_error));
    }

    @Test
    public void anExpiredTokenOrAnErrorPageIsTold() {
        signIn();
        AuthorityState.getInstant(context).setToken("expired");
        Robolectric.buildActivity(LotAreaActivity.class).setup();
        waitForToast("登录已失效");
        breakServer();
        Robolectric.buildActivity(LotAreaActivity.class).setup();
        waitForToast(context.getString(R.string.network_error));
    }
}
