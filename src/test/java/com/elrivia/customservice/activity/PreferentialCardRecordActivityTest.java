/*
 * Opens the card purchase record screen from the mine tab and checks its rows, and the empty text
 * shown for an account with no purchases. It also checks that both a stopped server and an error
 * page end in the network error toast. The two failures differ: server.stop refuses connections,
 * while breakServer keeps answering with an error page, after which the refresh indicator must
 * have stopped.
 */
package com.elrivia.customservice.activity;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreferentialCardRecordActivityTest extends AppTestBase {

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsThePurchasesWithPayStateAndAmount() {
        MainActivity main = signInToMain();
        tab(main, R.id.view_car_info, R.id.navigation_mine);
        click(main, R.id.layout_preferential_card_record);
        PreferentialCardRecordActivity records = next(main, PreferentialCardRecordActivity.class);
        RecyclerView list = records.findViewById(R.id.card_record_list);
        // seed: 月卡 (99 yuan) bought 5 days ago, 十次卡 (39 yuan) 100 days ago, both paid
        waitUntil("card records", () -> list.getAdapter().getItemCount() == 2);
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        list.layout(0, 0, 1080, 4000);
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        View older = list.findViewHolderForAdapterPosition(1).itemView;
        // Order numbers are checked only for their prefix.
        assertTrue(rowText(newest, R.id.order_no).startsWith("G"));
        assertEquals(context.getString(R.string.payed), rowText(newest, R.id.pay_status));
        // The expected text is built from the same rmb_n resource with a double, so the check does
        // not depend on how the resource formats the number.
        assertEquals(context.getString(R.string.rmb_n, 99.0), rowText(newest, R.id.cost));
        assertEquals(context.getString(R.string.payed), rowText(older, R.id.pay_status));
        assertEquals(context.getString(R.string.rmb_n, 39.0), rowText(older, R.id.cost));
        // With rows present, the empty text stays hidden.
        assertFalse(shown(records.findViewById(R.id.no_parking_record)));
    }

    @Test
    public void aMemberWithoutPurchasesSeesTheEmptyText() {
        // This second account has no purchases in the seed.
        signIn("13900000000", "qwe12345");
        PreferentialCardRecordActivity records = Robolectric.buildActivity(PreferentialCardRecordActivity.class).setup().get();
        waitUntil("empty text", () -> shown(records.findViewById(R.id.no_parking_record)));
        assertEquals(context.getString(R.string.no_card_record), text(records, R.id.no_parking_record));
    }

    @Test
    public void aNetworkErrorShowsItsToast() {
        signIn();
        server.stop();
        PreferentialCardRecordActivity records = Robolectric.buildActivity(PreferentialCardRecordActivity.class).setup().get();
        waitForToast(context.getString(R.string.network_error));
        // A failed load shows only the toast and never the empty text.
        assertFalse(shown(records.findViewById(R.id.no_parking_record)));
    }

    @Test
    public void anErrorPageEndsTheLoad() {
        signIn();
        breakServer();
        PreferentialCardRecordActivity records = Robolectric.buildActivity(PreferentialCardRecordActivity.class).setup().get();
        waitForToast(context.getString(R.string.network_error));
        assertFalse(((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) records.findViewById(R.id.refresh_layout)).isRefreshing());
    }
}
