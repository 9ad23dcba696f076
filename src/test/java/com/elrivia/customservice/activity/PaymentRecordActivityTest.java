/*
 * Tests the payment-record list reached from the main screen's mine tab. Three unpaid orders are
 * marked paid first, so they join the payments the server returns. The test then checks the
 * amounts and channels shown and paging on scroll, and expects an expired token or a broken server
 * to give their toasts.
 */
package com.elrivia.customservice.activity;

import static com.elrivia.customservice.activity.ParkingRecordActivityTest.layout;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.rowText;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;

public class PaymentRecordActivityTest extends AppTestBase {

    @Test
    public void listsPaymentsWithChannelAndAmountPagedOnScroll() {
        // After these three are marked paid there are eleven payments in total: a first page of 10
        // and a second page of 1.
        for (String order : new String[] {"PO1003", "PO1004", "PO1005"}) {
            server.markPaid(order);
        }
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.view_car_info)).setSelectedItemId(R.id.navigation_mine);
        // Runs the tab switch's posted work so the payment-record entry can be clicked.
        ShadowLooper.idleMainLooper();
        click(main, R.id.layout_payment_record);
        PaymentRecordActivity payments = next(main, PaymentRecordActivity.class);
        RecyclerView list = payments.findViewById(R.id.payment_record_list);
        waitRows(list, 10);
        // The three new payments may come in any order at the top, so row 0 may show any of their
        // amounts.
        assertTrue(Set.of("¥12.00", "¥25.00", "¥8.00").contains(rowText(list, 0, R.id.cost)));
        // The channel text starts with the channel name: 微信 for WeChat here, 支付宝 for Alipay below.
        assertTrue(rowText(list, 0, R.id.pay_type_parking_time).startsWith("微信"));

        list.scrollBy(0, 100000);
        waitRows(list, 11);
        // The second page was short, so scrolling to the end again must not request another page.
        list.scrollBy(0, 100000);
        waitRows(list, 11);
        // Lays out so rows 9 and 10 have bound holders to read.
        layout(list, 4000);
        assertEquals("¥26.00", rowText(list, 9, R.id.cost));
        assertTrue(rowText(list, 9, R.id.pay_type_parking_time).startsWith("支付宝"));
        assertEquals("¥34.00", rowText(list, 10, R.id.cost));
        assertTrue(rowText(list, 10, R.id.pay_type_parking_time).startsWith("微信"));
    }

    @Test
    public void anExpiredTokenOrAnErrorPageIsTold() {
        signIn();
        AuthorityState.getInstant(context).setToken("expired");
        Robolectric.buildActivity(PaymentRecordActivity.class).setup();
        waitForToast("登录已失效");
        breakServer();
        Robolectric.buildActivity(PaymentRecordActivity.class).setup();
        waitForToast(context.getString(R.string.network_error));
    }
}
