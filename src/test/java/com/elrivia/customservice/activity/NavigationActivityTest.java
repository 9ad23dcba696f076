/*
 * Drives the trip from the main screen's parking entry, through the lot list, into navigation. It
 * first stores a remembered lot area so the lot list can query lots as soon as a location arrives,
 * then checks the navigation-engine toasts and feeds one GPS location. Tapping the first lot's
 * car-info view must plan a route from that location, and the navigation screen must show it and
 * close when its guide is tapped.
 */
package com.elrivia.customservice.activity;

import static com.elrivia.customservice.activity.ParkingLotActivityTest.allowLocation;
import static com.elrivia.customservice.activity.ParkingLotActivityTest.fix;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.layout;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.row;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.datamodel.jsonmodel.LotArea;
import com.elrivia.customservice.utils.BusinessUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Reuses the lot-list test's LocationManager shadow, so the GpsStatus listener calls on this path
 * return instead of throwing.
 */
@Config(shadows = ParkingLotActivityTest.LocationManagerOfTarget28.class)
public class NavigationActivityTest extends AppTestBase {

    @Before
    public void grantLocation() {
        allowLocation(context);
    }

    @Test
    public void engineInitialisesPlansRouteToLotAndGuides() {
        // With area 330106 stored, the lot list does not wait on the area picker; without any
        // stored area, a location queries nothing, as the lot-list test shows.
        BusinessUtil.setLastLotArea(context, JSON.parseObject("{\"areaCode\":\"330106\",\"areaName\":\"西湖区\",\"level\":\"4\"}", LotArea.class));
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.parking);
        ParkingLotActivity lots = next(main, ParkingLotActivity.class);
        assertTrue(ShadowToast.showedToast("百度导航引擎初始化开始"));
        assertTrue(ShadowToast.showedToast("百度导航引擎初始化成功"));

        // Both lots of the area come back once this location is known; this is the same point the
        // lot-list test expects 0.0 km from its first lot.
        fix(context, 30.2687, 120.132);
        RecyclerView list = lots.findViewById(R.id.parking_lot_list);
        waitRows(list, 2);
        layout(list, 4000);
        assertTrue(row(list, 0).findViewById(R.id.view_car_info).performClick());
        // Runs the posted route-planning callbacks so both route toasts exist before they are
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("算路成功"));
        assertTrue(ShadowToast.showedToast("算路成功准备进入导航"));

        NavigationActivity navigation = next(lots, NavigationActivity.class);
        // The start node is the phone's location taken from the intent, not the lot's position, so
        // it must equal the coordinates given above to within 1e-9.
        BNRoutePlanNode start = (BNRoutePlanNode) navigation.getIntent().getSerializableExtra("routePlanNode");
        assertEquals(30.2687, start.getLatitude(), 1e-9);
        assertEquals(120.132, start.getLongitude(), 1e-9);
        TextView guide = (TextView) ((ViewGroup) navigation.findViewById(android.R.id.content)).getChildAt(0);
        // The guide text lists longitude before latitude (120.132,30.2687), then an arrow and the
        // lot name.
        assertEquals("导航中：120.132,30.2687 → 黄龙体育中心停车场", guide.getText().toString());
        guide.performClick();
        assertTrue(navigation.isFinishing());
    }
}
