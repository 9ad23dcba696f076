/*
 * Opens the unpaid orders list from the main screen's quick pay button and checks the three seeded
 * unpaid orders. It then starts a WeChat payment from a row's pay button, opens a row's detail,
 * and refreshes by pulling until a paid order drops out. The list helpers come from
 * ParkingRecordActivityTest and the WeChat stubs from OrderDetailActivityTest.
 */
package com.elrivia.customservice.activity;

import static com.elrivia.customservice.activity.OrderDetailActivityTest.installWeChat;
import static com.elrivia.customservice.activity.OrderDetailActivityTest.weChatPrepayId;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.layout;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.pull;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.row;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.rowText;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UnpayOrderActivityTest extends AppTestBase {

    @Test
    public void listsOrdersToPayPaysThroughWeChatAndDropsPaidOne() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.quick_pay);
        UnpayOrderActivity unpaid = next(main, UnpayOrderActivity.class);
        RecyclerView list = unpaid.findViewById(R.id.order_list);
        SwipeRefreshLayout refresh = unpaid.findViewById(R.id.refresh_layout);
        waitRows(list, 3);
        // Lays the list out 4000 px tall so all three rows have holders before rowText reads them.
        layout(list, 4000);
        String[] lots = {"西溪路路侧停车", "黄龙体育中心停车场", "天一广场停车场"};
        for (int i = 0; i < lots.length; i++) {
            // Each row's plate_no view holds the parking lot name, which is what is compared here.
            assertEquals(lots[i], rowText(list, i, R.id.plate_no));
            assertEquals(context.getString(R.string.unpaid), rowText(list, i, R.id.order_status));
        }
        assertTrue(rowText(list, 0, R.id.order_no).endsWith("1003"));

        // The WeChat stub must be installed before pay_now is clicked. Afterwards, the prepay id
        // handed to it must be wx followed by 24 digits.
        installWeChat(context);
        assertTrue(row(list, 0).findViewById(R.id.pay_now).performClick());
        assertTrue(weChatPrepayId(context).matches("wx\\d{24}"));
        assertTrue(row(list, 1).performClick());
        OrderDetailActivity detail = next(unpaid, OrderDetailActivity.class);
        assertEquals(rowText(list, 1, R.id.order_no), text(detail, R.id.order_no));

        // A refresh with nothing changed must end the refreshing state and still list three
        // orders.
        pull(refresh);
        waitUntil("refreshed", () -> !refresh.isRefreshing());
        waitRows(list, 3);
        // Once PO1003 is marked paid on the server, pulling again leaves two rows, with PO1004 at
        // the top.
        server.markPaid("PO1003");
        pull(refresh);
        waitRows(list, 2);
        // The layout pass is repeated because the holders read before the refresh no longer match
        // the new data.
        layout(list, 4000);
        assertTrue(rowText(list, 0, R.id.order_no).endsWith("1004"));
    }

    @Test
    public void anErrorPageEndsTheLoad() {
        signIn();
        breakServer();
        UnpayOrderActivity unpaid = Robolectric.buildActivity(UnpayOrderActivity.class).setup().get();
        waitForToast(context.getString(R.string.network_error));
        assertTrue(!((SwipeRefreshLayout) unpaid.findViewById(R.id.refresh_layout)).isRefreshing());
    }
}
