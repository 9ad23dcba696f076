/*
 * Tests the parking-record list: first load, paging when scrolled to the end, pull-to-refresh,
 * paying from a row, an empty refresh and error handling. The static helpers layout, row, rowText,
 * waitRows and pull are shared with the other activity tests. Rows only have view holders after
 * layout, so layout must run before row or rowText on positions that are not yet bound.
 */
package com.elrivia.customservice.activity;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class ParkingRecordActivityTest extends AppTestBase {

    /**
     * Measures and lays the list out at exactly 1080 px wide and the given height. With 4000 px,
     * all rows the tests read get bound view holders.
     */
    static void layout(RecyclerView list, int height) {
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(height, EXACTLY));
        list.layout(0, 0, 1080, height);
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, which
        // makes this throw NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Waits for n rows, then a little longer so the posted notify runs and nothing more arrives. */
    static void waitRows(RecyclerView list, int n) {
        // The first wait stops once the adapter count equals n. The second runs 300 ms of
        // wall-clock time, and the assert then fails if a late page changed the count. For
        // example, waitRows(list, 10) after a short scroll passes only if no further page arrives
        // in those 300 ms.
        waitUntil(n + " rows", () -> list.getAdapter().getItemCount() == n);
        long end = System.currentTimeMillis() + 300;
        waitUntil("settle", () -> System.currentTimeMillis() > end);
        assertEquals(n, list.getAdapter().getItemCount());
    }

    /** The pull gesture: the spinner shows and the layout's refresh listener runs. */
    static void pull(SwipeRefreshLayout layout) {
        layout.setRefreshing(true);
        try {
            // Reads SwipeRefreshLayout's private listener field by reflection, because
            // setRefreshing(true) alone does not call the listener.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field becomes an AssertionError, so the test fails instead
            // of silently skipping the refresh.
            throw new AssertionError(e);
        }
    }

    private ParkingRecordActivity openRecords() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the records screen from the main screen's parked-times entry.
        click(main, R.id.parked_times);
        return next(main, ParkingRecordActivity.class);
    }

    @Test
    public void listsRecordsPagesOnScrollRefreshesAndOpensDetail() {
        ParkingRecordActivity records = openRecords();
        RecyclerView list = records.findViewById(R.id.parking_record_list);
        // The first page holds ten records.
        waitRows(list, 10);
        assertEquals("黄龙体育中心停车场", rowText(list, 0, R.id.plate_no));
        // The card_cost view holds the plate number in these rows.
        assertEquals("浙A12345", rowText(list, 0, R.id.card_cost));
        assertTrue(row(list, 0).performClick());
        OrderDetailActivity detail = next(records, OrderDetailActivity.class);
        waitUntil("order detail", () -> text(detail, R.id.cashier_no).equals("C0101"));
        assertEquals("黄龙体育中心停车场", text(detail, R.id.park_address));
        assertEquals("杭州市西湖区", text(detail, R.id.park_area));
        // The flow order number is F, twelve digits, then 1001.
        assertTrue(text(detail, R.id.flow_order_no).matches("F\\d{12}1001"));
        click(detail, R.id.view_charging_rule);
        Dialog rule = ShadowDialog.getLatestDialog();
        assertTrue(rule.isShowing());
        assertEquals("首30分钟免费；白天(8:00-20:00)每小时5元，夜间每小时2元；24小时封顶60元。",
                ((TextView) rule.findViewById(android.R.id.message)).getText().toString());

        // Scrolling far past the end asks for the next page: 10 rows plus a short page of 3 gives
        // 13.
        list.scrollBy(0, 100000);
        waitRows(list, 13);
        // Scrolling back to the top rebinds rows 0 and 1 into recycled holders, so old values must
        // not carry over.
        list.scrollBy(0, -100000);
        // rows of cars still parked, bound again to recycled rows, show no amount or paid state
        for (int parked = 0; parked < 2; parked++) {
            assertEquals("", rowText(list, parked, R.id.cost));
            assertEquals("", rowText(list, parked, R.id.pay_type));
        }
        // A refresh replaces the 13 rows with a new first page of 10.
        pull(records.findViewById(R.id.refresh_layout));
        waitRows(list, 10);
    }

    @Test
    public void nextPageLoadsOnlyAtLastRowOnceAndAgainAfterRefresh() {
        ParkingRecordActivity records = openRecords();
        RecyclerView list = records.findViewById(R.id.parking_record_list);
        waitRows(list, 10);
        // A 500 px scroll does not reach the last row, so the count must stay 10.
        list.scrollBy(0, 500);
        waitRows(list, 10);
        list.scrollBy(0, 100000);
        // Moving off the last row and back onto it must not ask for the same page twice; one load
        // gives 13.
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        waitRows(list, 13);
        list.scrollBy(0, -100000);
        // The refresh resets paging, so scrolling to the end loads the second page again.
        pull(records.findViewById(R.id.refresh_layout));
        waitRows(list, 10);
        list.scrollBy(0, 100000);
        waitRows(list, 13);
        // the short last page is not asked for again
        list.scrollBy(0, 100000);
        waitRows(list, 13);
    }

    @Test
    public void payNowOnARowPaysOnlyAnOrderThatNeedsPayment() {
        ParkingRecordActivity records = openRecords();
        RecyclerView list = records.findViewById(R.id.parking_record_list);
        waitRows(list, 10);
        layout(list, 4000);
        // Installs the fake WeChat app, so a pay request that is actually sent opens its screen.
        OrderDetailActivityTest.installWeChat(context);
        // PO1006 is paid, PO1003 is not
        assertEquals(context.getString(R.string.payed), rowText(list, 5, R.id.pay_type));
        // Tapping pay on the paid row must send nothing.
        assertTrue(row(list, 5).findViewById(R.id.pay_now).performClick());
        assertTrue(row(list, 2).findViewById(R.id.pay_now).performClick());
        // Only the unpaid row's request reaches WeChat.
        assertTrue(OrderDetailActivityTest.weChatPrepayId(context).matches("wx\\d{24}"));
        long end = System.currentTimeMillis() + 300;
        waitUntil("settle", () -> System.currentTimeMillis() > end);
        // Had the paid row's request been sent, the server would have refused it with the
        // already-paid message shown as the latest toast.
        assertNotEquals("该订单已支付", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFirstPageOnRefreshClearsShownRows() {
        ParkingRecordActivity records = openRecords();
        RecyclerView list = records.findViewById(R.id.parking_record_list);
        waitRows(list, 10);
        assertTrue(list.getChildCount() > 0);
        // A one-element array, because the anonymous observer can only capture an effectively
        // final variable.
        boolean[] announced = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                announced[0] = true;
            }
        });
        AuthorityState.getInstant(context).logout();
        // Signs in as another account, whose refreshed first page comes back empty.
        signIn("13900000000", "qwe12345");
        pull(records.findViewById(R.id.refresh_layout));
        waitForToast(context.getString(R.string.does_not_have_parking_order));
        // The shown rows must be cleared and the empty-state view shown.
        waitUntil("rows cleared", () -> list.getChildCount() == 0);
        assertTrue(shown(records.findViewById(R.id.no_parking_record)));
        // onChanged fires only if the adapter announced the change as a whole data-set change.
        assertTrue("the adapter announced the cleared rows", announced[0]);
    }

    @Test
    public void networkErrorShowsToastAndKeepsRows() {
        ParkingRecordActivity records = openRecords();
        RecyclerView list = records.findViewById(R.id.parking_record_list);
        waitRows(list, 10);
        // With the server stopped, a refresh must keep the ten rows already shown.
        server.stop();
        pull(records.findViewById(R.id.refresh_layout));
        waitForToast(context.getString(R.string.network_error));
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void anExpiredTokenOrAnErrorPageIsTold() {
        signIn();
        AuthorityState.getInstant(context).setToken("expired");
        // Each build makes its first request at once, so the toast comes from the screen's initial
        // load.
        Robolectric.buildActivity(ParkingRecordActivity.class).setup();
        waitForToast("登录已失效");
        breakServer();
        Robolectric.buildActivity(ParkingRecordActivity.class).setup();
        waitForToast(context.getString(R.string.network_error));
    }
}
