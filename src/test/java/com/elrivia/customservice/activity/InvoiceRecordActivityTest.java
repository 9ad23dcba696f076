/*
 * Tests the invoice-record list. One row shows request time, type, state, content and amount, and
 * a click opens a read-only detail. A member without invoices sees the empty state, and a stopped
 * server leads to the network-error toast. A refresh that returns nothing empties the list, and
 * paging still works after it. The row, paging and server helpers come from InvoiceActivityTest
 * through static imports. The last test serves its own records from a mutable list, which it
 * changes between pull-to-refresh calls.
 */
package com.elrivia.customservice.activity;

import static com.elrivia.customservice.activity.InvoiceActivityTest.mineTab;
import static com.elrivia.customservice.activity.InvoiceActivityTest.openFromMine;
import static com.elrivia.customservice.activity.InvoiceActivityTest.page;
import static com.elrivia.customservice.activity.InvoiceActivityTest.row;
import static com.elrivia.customservice.activity.InvoiceActivityTest.scrollToEnd;
import static com.elrivia.customservice.activity.InvoiceActivityTest.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class InvoiceRecordActivityTest extends AppTestBase {

    @Test
    public void recordRowShowsTimeTypeStateAndAmountAndOpensTheDetail() {
        signIn();
        MainActivity main = mineTab();
        InvoiceRecordActivity records = openFromMine(main, R.id.layout_invoice_record, InvoiceRecordActivity.class).get();
        RecyclerView list = records.findViewById(R.id.invoice_record_list);
        waitUntil("invoice records", () -> list.getAdapter().getItemCount() == 1);
        assertFalse(shown(records.findViewById(R.id.no_parking_record)));

        View row = row(list, 0);
        // The seeded record was requested three days before now, so the expected day is computed
        // from the current clock. Only the date is fixed; the time part is matched by a pattern.
        String day = DateFormat.format("yyyy/MM/dd", Instant.now().toEpochMilli() - 3 * 24 * 3600_000L).toString();
        String time = InvoiceActivityTest.text(row, R.id.request_time);
        assertTrue(time, time.matches(day + " \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(context.getString(R.string.personal_non_enterprise), InvoiceActivityTest.text(row, R.id.invoice_type));
        assertEquals(context.getString(R.string.invoiced), InvoiceActivityTest.text(row, R.id.state));
        assertEquals("停车费", InvoiceActivityTest.text(row, R.id.invoice_content));
        assertEquals("¥60.00", InvoiceActivityTest.text(row, R.id.invoice_value));

        row.performClick();
        InvoiceDetailActivity detail = next(records, InvoiceDetailActivity.class);
        assertTrue(((RadioButton) detail.findViewById(R.id.invoice_title_personal)).isChecked());
        // The detail screen is read-only: the unchosen title option is disabled as well as
        // unchecked.
        assertFalse(detail.findViewById(R.id.invoice_title_company).isEnabled());
        assertFalse(shown(detail.findViewById(R.id.layout_duty_paragraph)));
        assertEquals("张三", text(detail, R.id.invoice_title));
        assertEquals("zhangsan@example.com", text(detail, R.id.email));
        assertEquals("https://invoice.example.com/INV0001.pdf", text(detail, R.id.invoice_link));
        assertEquals("¥60.00", text(detail, R.id.invoice_value));
    }

    @Test
    public void memberWithoutInvoicesSeesTheEmptyStateAndAFailedLoadShowsNetworkError() {
        signIn("13900000000", "qwe12345");
        MainActivity main = mineTab();
        InvoiceRecordActivity records = openFromMine(main, R.id.layout_invoice_record, InvoiceRecordActivity.class).get();
        waitUntil("empty state", () -> shown(records.findViewById(R.id.no_parking_record)));
        assertEquals(context.getString(R.string.no_invoice_record), text(records, R.id.no_parking_record));

        server.stop();
        // The record screen is opened a second time after the server stops, so the failing load is
        // a fresh one; openFromMine still checks that the right screen was started.
        openFromMine(main, R.id.layout_invoice_record, InvoiceRecordActivity.class);
        waitForToast(context.getString(R.string.network_error));
    }

    /**
     * Ten identical records fill the first page, so the page size is 10 here. An empty refresh
     * must clear the list and show the empty state. After 15 records are served, the list must
     * show the first 10 and then 15 once the user scrolls to the end, so paging restarts from page
     * 1 after an empty result.
     */
    @Test
    public void anEmptyRefreshEmptiesTheListAndPagingGoesOnAfterwards() throws Exception {
        JSONObject invoice = new JSONObject(Map.of("invoiceStatus", 0, "invoiceAmount", 6000));
        List<JSONObject> all = new ArrayList<>(Collections.nCopies(10, invoice));
        HttpServer http = serve(context, asked -> page(all, asked));
        InvoiceRecordActivity records = Robolectric.buildActivity(InvoiceRecordActivity.class).setup().get();
        RecyclerView list = records.findViewById(R.id.invoice_record_list);
        // The SwipeRefreshLayout's private listener is read by reflection, so a refresh can be
        // started without simulating a pull gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(records.findViewById(R.id.refresh_layout), "mListener");
        waitUntil("records", () -> list.getAdapter().getItemCount() == 10);
        // page copies its slice on every request, so clearing all takes effect on the next load.
        all.clear();
        pull.onRefresh();
        waitUntil("empty list", () -> list.getAdapter().getItemCount() == 0);
        assertTrue(shown(records.findViewById(R.id.no_parking_record)));
        // Scrolling an empty list must not leave the screen unable to load once records return.
        scrollToEnd(list);
        all.addAll(Collections.nCopies(15, invoice));
        pull.onRefresh();
        waitUntil("page 1", () -> list.getAdapter().getItemCount() == 10);
        scrollToEnd(list);
        waitUntil("page 2", () -> list.getAdapter().getItemCount() == 15);
        http.stop(0);
    }
}
