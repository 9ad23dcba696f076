/*
 * Runs the invoice flow under Robolectric: it opens the invoice screen from the main screen's mine
 * tab, picks parking payments, and checks the running total, the minimum amount, the issue form's
 * checks, the submission and the reload that follows. The static helpers here are also imported by
 * InvoiceRecordActivityTest. Most tests sign in against the base class's server. The paging,
 * duty-paragraph and expired-login tests instead build the screen directly: serve points the app
 * at a local HttpServer, and a lambda computes each reply from the request body. Every helper that
 * reads a RecyclerView row lays the list out first, because view holders exist only after a layout
 * pass.
 */
package com.elrivia.customservice.activity;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.adapter.ParkingFlowOrderListAdapter;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.datamodel.jsonmodel.ParkingFlowOrder;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public class InvoiceActivityTest extends AppTestBase {

    /**
     * Builds and sets up MainActivity, switches the bottom navigation to the mine tab, and returns
     * only once the invoice row is in the view tree, so callers can click mine-tab rows right
     * away.
     */
    static MainActivity mineTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // drops the login screen's start of MainActivity: only the mine tab's starts are read later
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        ((BottomNavigationView) main.findViewById(R.id.view_car_info)).setSelectedItemId(R.id.navigation_mine);
        // The invoice row appears only after the mine tab's content is attached; clicking before
        // then would find no view.
        waitUntil("mine tab", () -> main.findViewById(R.id.layout_invoice) != null);
        return main;
    }

    /** Clicks a row of the mine tab and starts the screen it asked for. */
    static <T extends Activity> ActivityController<T> openFromMine(MainActivity main, int rowId, Class<T> type) {
        click(main, rowId);
        // getNextStartedActivity pops the oldest queued start, and mineTab already drained the
        // earlier ones, so this is the start caused by the click. A click that started nothing
        // gives null, and the next line then throws a NullPointerException.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building the target from the captured intent passes its extras on, and setup runs it
        // through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Forces an exact 1080x4000 px measure and layout so the RecyclerView binds holders for the
     * positions that fit. findViewHolderForAdapterPosition returns null for a position that was
     * not laid out, so asking for a row beyond the visible area throws a NullPointerException
     * here.
     */
    static View row(RecyclerView list, int position) {
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if the view
     * has no such id.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Points the app at a server of the test's own that answers each request's body with code 1000 and reply's result. */
    static HttpServer serve(Context context, Function<JSONObject, Object> reply) {
        // Gives AuthorityState a token directly, so screens built afterwards can load without
        // going through signIn.
        AuthorityState.getInstant(context).setToken("t");
        // The request's "body" object goes to reply, and whatever reply returns becomes the
        // response body; for example, a reply of "INV1" yields code "1000" with body "INV1".
        // Map.of rejects null values, so reply must never return null.
        return answerBy(context, request -> JSON.toJSONString(
                Map.of("code", "1000", "msg", "成功", "body", reply.apply(JSON.parseObject(request).getJSONObject("body")))));
    }

    /**
     * Serves a 1-based page of all, sized by the request's page and pageSize. Example: 120 rows,
     * page 3, pageSize 50 gives from = min(120, 100) = 100 and end = min(120, 150) = 120, so 20
     * rows; page 4 gives from 120 and an empty list. A page below 1 makes from negative and
     * subList throws. The slice is copied because subList is a live view and tests later clear or
     * refill all.
     */
    static Object page(List<JSONObject> all, JSONObject asked) {
        int size = asked.getIntValue("pageSize"), from = Math.min(all.size(), (asked.getIntValue("page") - 1) * size);
        return Map.of("rows", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
    }

    /** Lays the list out scrolled to its end, as the user's scrolling there does. */
    static void scrollToEnd(RecyclerView list) {
        // scrollToPosition only sets the target; the measure and layout that follow bind the last
        // holder, which is what makes the screen ask for its next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /**
     * Counts only onChanged calls, that is whole-data-set notifications, and ignores item-range
     * notifications. The observer stays registered for the adapter's lifetime, so create it just
     * before the action being counted.
     */
    static AtomicInteger changes(RecyclerView list) {
        AtomicInteger count = new AtomicInteger();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                count.incrementAndGet();
            }
        });
        return count;
    }

    private ActivityController<InvoiceActivity> openInvoiceScreen(MainActivity main) {
        ActivityController<InvoiceActivity> controller = openFromMine(main, R.id.layout_invoice, InvoiceActivity.class);
        // Waits for the total to read ¥0.00, the total with nothing selected, as the sign that the
        // screen has loaded.
        waitUntil("uninvoiced payments", () -> "¥0.00".equals(text(controller.get(), R.id.order_num)));
        return controller;
    }

    private String toast() {
        // String.valueOf turns "no toast yet" (null) into the string "null", so a missing toast
        // fails the comparison instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private void submitRefused(IssueInvoiceActivity issue, int message) {
        click(issue, R.id.submit);
        assertEquals(context.getString(message), toast());
        // Submit is disabled while a request is in flight, as the company test shows, so an
        // enabled button after a refusal means no request went out.
        assertTrue("nothing sent", issue.findViewById(R.id.submit).isEnabled());
    }

    /**
     * The seeded payments total ¥410.03: rows 0 and 1 make ¥145.00, below the ¥200 minimum, and
     * deselecting row 3 (¥120.00) from select-all leaves 410.03 − 120.00 = ¥290.03. The form must
     * carry that exact amount, and after issuing, only row 3 is left to invoice.
     */
    @Test
    public void choosesPaymentsAndIssuesPersonalInvoiceForTheExactFenSum() {
        signIn();
        MainActivity main = mineTab();
        ActivityController<InvoiceActivity> controller = openInvoiceScreen(main);
        InvoiceActivity invoice = controller.get();
        RecyclerView list = invoice.findViewById(R.id.parking_flow_order_list);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("¥120.00", text(row(list, 3), R.id.cost));
        assertEquals("¥70.03", text(row(list, 5), R.id.cost));

        row(list, 0).findViewById(R.id.selected).performClick();
        row(list, 1).findViewById(R.id.selected).performClick();
        assertEquals("¥145.00", text(invoice, R.id.order_num));
        click(invoice, R.id.issue_invoice);
        assertEquals(context.getString(R.string.total_amount_less_than_n, 200d), toast());
        // Below the minimum, the issue button shows the toast and starts no screen.
        assertNull(shadowOf(invoice).getNextStartedActivity());

        invoice.findViewById(R.id.select_all).performClick();
        assertEquals("¥410.03", text(invoice, R.id.order_num));
        row(list, 3).findViewById(R.id.selected).performClick();
        assertEquals("¥290.03", text(invoice, R.id.order_num));
        // Unticking a single row must also clear select-all, or the checkbox would claim rows that
        // are no longer chosen.
        assertFalse(((CheckBox) invoice.findViewById(R.id.select_all)).isChecked());
        click(invoice, R.id.issue_invoice);

        IssueInvoiceActivity issue = next(invoice, IssueInvoiceActivity.class);
        assertEquals("¥290.03", text(issue, R.id.invoice_value));
        // The personal form checks the name first and the email second; each refusal is confirmed
        // before the field is filled.
        submitRefused(issue, R.string.please_input_your_name);
        type(issue, R.id.invoice_title, "张三");
        submitRefused(issue, R.string.please_input_your_email);
        type(issue, R.id.email, "zhangsan@example.com");
        click(issue, R.id.submit);
        // 290.03 yuan * 100.0 is 29002.999...: the server only accepts exactly 29003 fen
        waitForToast("开票申请已提交");
        assertTrue(issue.isFinishing());

        // The observer is registered before pause and resume, so the reload triggered by resuming
        // is counted and the item count is not read too early.
        AtomicInteger reloads = changes(list);
        controller.pause().resume();
        waitUntil("payments reloaded", () -> reloads.get() > 0);
        // The five issued payments are gone, and only the ¥120.00 one that was left out remains.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("¥120.00", text(row(list, 0), R.id.cost));
    }

    /**
     * Company invoices check the title, then the duty paragraph, then the email on the device. An
     * email without "@" still gets sent and is refused by the server. The new record then appears
     * first in the record list, and its detail shows the company fields.
     */
    @Test
    public void companyInvoiceChecksItsFieldsInOrderAndShowsTheServersRefusal() {
        signIn();
        MainActivity main = mineTab();
        InvoiceActivity invoice = openInvoiceScreen(main).get();
        RecyclerView list = invoice.findViewById(R.id.parking_flow_order_list);
        // Ticking each of the six rows twice must return every row to unselected, which the ¥0.00
        // total confirms before select-all is used.
        for (int ticks = 0; ticks < 2; ticks++) {
            for (int i = 0; i < 6; i++) {
                row(list, i).findViewById(R.id.selected).performClick();
            }
        }
        assertEquals("¥0.00", text(invoice, R.id.order_num));
        invoice.findViewById(R.id.select_all).performClick();
        click(invoice, R.id.issue_invoice);
        IssueInvoiceActivity issue = next(invoice, IssueInvoiceActivity.class);
        assertEquals("¥410.03", text(issue, R.id.invoice_value));

        issue.findViewById(R.id.invoice_title_company).performClick();
        // Choosing the company title reveals the duty paragraph section, which the later check for
        // it depends on.
        assertTrue(shown(issue.findViewById(R.id.layout_duty_paragraph)));
        submitRefused(issue, R.string.please_input_invoice_title);
        type(issue, R.id.invoice_title, "杭州停车科技有限公司");
        submitRefused(issue, R.string.please_input_duty_paragraph);
        type(issue, R.id.duty_paragraph, "91330100MA2XXXXX1X");
        submitRefused(issue, R.string.please_input_your_email);
        type(issue, R.id.email, "finance.example.com");
        click(issue, R.id.submit);
        // Submit is disabled, so this email passed the on-device checks and a request is in
        // flight; the refusal toast comes from the server, and after it the button is enabled
        // again.
        assertFalse(issue.findViewById(R.id.submit).isEnabled());
        waitForToast("请填写正确的邮箱");
        assertTrue(issue.findViewById(R.id.submit).isEnabled());

        type(issue, R.id.email, "finance@example.com");
        click(issue, R.id.submit);
        waitForToast("开票申请已提交");
        assertTrue(issue.isFinishing());

        InvoiceRecordActivity records = openFromMine(main, R.id.layout_invoice_record, InvoiceRecordActivity.class).get();
        RecyclerView recordList = records.findViewById(R.id.invoice_record_list);
        // Two records: the one already seeded plus the one just submitted, with the newest at
        // position 0.
        waitUntil("invoice records", () -> recordList.getAdapter().getItemCount() == 2);
        View newest = row(recordList, 0);
        assertEquals(context.getString(R.string.enterprise), text(newest, R.id.invoice_type));
        newest.performClick();
        InvoiceDetailActivity detail = next(records, InvoiceDetailActivity.class);
        assertTrue(((RadioButton) detail.findViewById(R.id.invoice_title_company)).isChecked());
        assertEquals("杭州停车科技有限公司", text(detail, R.id.invoice_title));
        assertTrue(shown(detail.findViewById(R.id.layout_duty_paragraph)));
        assertEquals("91330100MA2XXXXX1X", text(detail, R.id.duty_paragraph));
        assertEquals("finance@example.com", text(detail, R.id.email));
    }

    /**
     * The second seeded account has no payments, so the list stays empty and the empty-state text
     * shows. After the server is stopped, resuming reloads the list, and the failed load ends in
     * the network-error toast.
     */
    @Test
    public void memberWithoutPaymentsSeesTheEmptyStateAndAFailedLoadShowsNetworkError() {
        signIn("13900000000", "qwe12345");
        MainActivity main = mineTab();
        ActivityController<InvoiceActivity> controller = openInvoiceScreen(main);
        InvoiceActivity invoice = controller.get();
        assertTrue(shown(invoice.findViewById(R.id.no_payment_record)));
        assertEquals(context.getString(R.string.no_invoice_order), text(invoice, R.id.no_payment_record));
        assertEquals(0, ((RecyclerView) invoice.findViewById(R.id.parking_flow_order_list)).getAdapter().getItemCount());

        server.stop();
        controller.pause().resume();
        waitForToast(context.getString(R.string.network_error));
    }

    /**
     * A holder bound once with selection on and then rebound with it off must hide its checkbox,
     * and a click on that checkbox must not be counted as a selection. This is the case of a
     * recycled row.
     */
    @Test
    public void aRowBoundAgainWithSelectionOffHidesItsCheckbox() {
        var adapter = new ParkingFlowOrderListAdapter(JSON.parseArray(
                "[{\"parkingLotInfo\":\"{}\",\"flowAfterDiscountMoney\":1250}]", ParkingFlowOrder.class));
        var holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.setEnableItemSelect(true);
        adapter.onBindViewHolder(holder, 0);
        adapter.setEnableItemSelect(false);
        adapter.onBindViewHolder(holder, 0);
        assertFalse(shown(holder.selected));
        holder.selected.performClick();
        assertEquals(0, adapter.getSelectedCount());
    }

    /**
     * Serves 120 orders of 100 each at 50 per page: the first load shows 50, and each scroll to
     * the end adds a page, giving 100 and then 120. The third page held only 20, fewer than
     * pageSize, so a further scroll must not request more. A selection made on page 1 must survive
     * the appends.
     */
    @Test
    public void pagesOnPastFullPagesOnlyAndKeepsTheSelection() throws Exception {
        List<JSONObject> all = new ArrayList<>();
        for (int n = 0; n < 120; n++) {
            // 100 per order shows as ¥1.00 for one selected row, so amounts are in hundredths of a
            // yuan.
            all.add(new JSONObject(Map.of("parkingLotInfo", "{}", "flowAfterDiscountMoney", 100)));
        }
        HttpServer http = serve(context, asked -> page(all, asked));
        InvoiceActivity invoice = Robolectric.buildActivity(InvoiceActivity.class).setup().get();
        RecyclerView list = invoice.findViewById(R.id.parking_flow_order_list);
        waitUntil("page 1", () -> list.getAdapter().getItemCount() == 50);
        row(list, 0).findViewById(R.id.selected).performClick();
        for (int held : new int[] {100, 120}) {
            scrollToEnd(list);
            waitUntil(held + " orders", () -> list.getAdapter().getItemCount() == held);
        }
        // Only row 0 was ticked; appending pages must not clear it or select the new rows.
        assertEquals("¥1.00", text(invoice, R.id.order_num));
        scrollToEnd(list);
        // Gives any wrongly sent request time to come back, and idleMainLooper then runs its
        // callback, so the count check below would see an extra page.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        http.stop(0);
        assertEquals(120, list.getAdapter().getItemCount());
    }

    /**
     * The duty paragraph is typed while the company title is chosen, then the form switches to
     * personal. The request must carry invoiceType "1" and no dutyParagraph, so a hidden field's
     * leftover text is never sent.
     */
    @Test
    public void aPersonalInvoiceSendsNoDutyParagraph() throws IOException {
        // The server handler runs on the HttpServer's own thread, so the request body is handed
        // back to the test through an AtomicReference.
        AtomicReference<JSONObject> sent = new AtomicReference<>();
        HttpServer http = serve(context, asked -> {
            sent.set(asked);
            return "INV1";
        });
        IssueInvoiceActivity issue = Robolectric.buildActivity(IssueInvoiceActivity.class).setup().get();
        issue.findViewById(R.id.invoice_title_company).performClick();
        type(issue, R.id.duty_paragraph, "91330100MA2XXXXX1X");
        issue.findViewById(R.id.invoice_title_personal).performClick();
        type(issue, R.id.invoice_title, "张三");
        type(issue, R.id.email, "zhangsan@example.com");
        click(issue, R.id.submit);
        waitUntil("invoice sent", issue::isFinishing);
        http.stop(0);
        assertEquals("1", sent.get().get("invoiceType"));
        assertNull(sent.get().get("dutyParagraph"));
    }

    /**
     * Clearing toasts first stops waitForToast from matching a message left over from an earlier
     * submit. After a failed request, submit must be enabled again and the progress view hidden,
     * so the user can retry.
     */
    private void submitEnds(IssueInvoiceActivity issue, String told) {
        ShadowToast.reset();
        click(issue, R.id.submit);
        waitForToast(told);
        assertTrue(issue.findViewById(R.id.submit).isEnabled());
        assertFalse(shown(issue.findViewById(R.id.login_progress)));
    }

    /**
     * With an expired token, both the list load and the submit end with the expired-login message.
     * After breakServer, both end with the network-error toast. The reload on resume must also
     * stop the pull-to-refresh indicator.
     */
    @Test
    public void anExpiredLoginOrAnErrorPageEndsTheRequests() {
        AuthorityState.getInstant(context).setToken("expired");
        ActivityController<InvoiceActivity> controller = Robolectric.buildActivity(InvoiceActivity.class).setup();
        SwipeRefreshLayout refresh = controller.get().findViewById(R.id.refresh_layout);
        waitForToast("登录已失效");
        IssueInvoiceActivity issue = Robolectric.buildActivity(IssueInvoiceActivity.class).setup().get();
        type(issue, R.id.invoice_title, "张三");
        type(issue, R.id.email, "zhangsan@example.com");
        submitEnds(issue, "登录已失效");
        breakServer();
        submitEnds(issue, context.getString(R.string.network_error));
        ShadowToast.reset();
        // Resuming triggers a reload, so this checks the list's own error path and not only the
        // form's.
        controller.pause().resume();
        waitForToast(context.getString(R.string.network_error));
        assertFalse(refresh.isRefreshing());
    }
}
