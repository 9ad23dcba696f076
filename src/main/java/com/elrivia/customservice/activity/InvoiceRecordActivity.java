/*
 * Shows the user's invoice records in a list filled ten per page by loadInvoices, which posts a
 * signed JSON request; on the main thread, through handler, page 1 replaces the list and later
 * pages are appended. Page 1 is fetched once on creation and again on each pull to refresh, and
 * later pages are fetched when the list is scrolled to its end. The refreshing and loading flags
 * mark a page-1 or a later-page request in flight, and each is cleared when that request answers
 * or fails. Rows cannot be selected, and only reply code 1000 changes the list.
 */
package com.elrivia.customservice.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.adapter.InvoiceRecordListAdapter;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.Invoice;
import com.elrivia.customservice.datamodel.jsonmodel.PagedResult;
import com.elrivia.customservice.datamodel.jsonmodel.RequestParam;
import com.elrivia.customservice.utils.BusinessUtil;
import com.elrivia.customservice.utils.SignUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 用户查看开票记录
 */
public class InvoiceRecordActivity extends AppCompatActivity {

    private RecyclerView invoiceRecordList;
    private InvoiceRecordListAdapter adapter;
    /**
     * The adapter holds this same list. It is only changed inside handler runnables, each followed
     * by notifyDataSetChanged.
     */
    private List<Invoice> invoices = new ArrayList<>();
    /**
     * Created on the main thread, so the OkHttp callbacks make all view and list changes through
     * it.
     */
    private Handler handler = new Handler();
    private TextView noParkingRecord;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True while a page-1 request started by a pull is in flight; a second pull is refused until
     * it clears.
     */
    private boolean refreshing;
    /**
     * True while a later-page request is in flight; scroll-triggered loads are skipped until it
     * clears.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_record);

        initViews();

        startRefresh();
    }

    private void initViews() {
        invoiceRecordList = findViewById(R.id.invoice_record_list);
        noParkingRecord = findViewById(R.id.no_parking_record);
        refreshLayout = findViewById(R.id.refresh_layout);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        invoiceRecordList.setLayoutManager(linearLayoutManager);
        adapter = new InvoiceRecordListAdapter(invoices);
        invoiceRecordList.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.d("====onRefresh====isRefreshing=" + refreshLayout.isRefreshing());
                // A pull loads page 1 only for an authorized user with no pull in flight;
                // otherwise the spinner the pull showed is hidden at once.
                if (AuthorityState.getInstant(InvoiceRecordActivity.this).authorized() && !refreshing) {
                    loadInvoices(1);
                    refreshing = true;
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        invoiceRecordList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                Logger.d("=====card record==onloading==totalItemCount=====" + totalItemCount + " lastVisibleItem " + lastVisibleItem);
                // This fires when the last item is visible and nothing is loading, unless the list
                // is empty (page 1 is the refresh's) or the last page was short (rows held not a
                // multiple of ten): then there is no further page.
                if (!loading && totalItemCount == lastVisibleItem + 1 && invoices.size() > 0 && invoices.size() % 10 == 0) {
                    // The page is 1-based and uses integer division. For example, 10 invoices
                    // gives page 2, and 20 gives page 3.
                    int loadingPage = (invoices.size()) / 10;
                    loadingPage += 1;
                    loadInvoices(loadingPage);
                    loading = true;
                }
            }
        });
    }

    /**
     * Shows the spinner and loads page 1 once the post runs on the main queue. It does not set
     * refreshing, so that flag stays false during this first load.
     */
    private void startRefresh() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadInvoices(1);
            }
        });
    }

    private void loadInvoices(final int page) {
        // A new client is built for each request, with five-second connect and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        // The request wraps a page number and a fixed page size of 10, together with a timestamp
        // in milliseconds and a note from SignUtil. The sign is computed last, once all of these
        // are set on param.
        RequestParam<Map<String, String>> param = new RequestParam<>();
        String nonceStr = SignUtil.generateNote();
        param.setTimestamp(String.valueOf(System.currentTimeMillis()));
        Map<String, String> body = new HashMap<>();
        body.put("page", String.valueOf(page));
        body.put("pageSize", "10");
        param.setBody(body);
        param.setNote(nonceStr);
        String sign = SignUtil.signParam(param);
        param.setSign(sign);

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        final RequestBody formBody = FormBody.create(mediaType, JSON.toJSONString(param));
        Logger.d("====getInvoiceRecords====url======" + ServerUrls.getInstance(this).getInvoiceRecord());
        Request request = new Request.Builder().url(ServerUrls.getInstance(this).getInvoiceRecord())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody)
                .build();
        Logger.d("====getInvoiceRecords====formBody======" + JSON.toJSONString(formBody));
        // enqueue returns at once. Both callbacks run on an OkHttp worker thread, so they reach
        // the views only through handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====getInvoiceRecords====onFailure======" + e.getMessage());
                // Page 1 belongs to a refresh and later pages to scroll loading, so the matching
                // flag is the one cleared.
                if (page == 1) {
                    stopRefreshing();
                } else {
                    stopLoading();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(InvoiceRecordActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The flags are cleared before the body is read, so an unparsable reply still lets
                // the next request start.
                if (page == 1) {
                    stopRefreshing();
                } else {
                    stopLoading();
                }
                String bodyStr = response.body().string();
                Logger.d("====getInvoiceRecords====bodyStr======" + bodyStr);

                RequestParam<PagedResult<Invoice>> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<PagedResult<Invoice>>>() {
                });
                // A body that is no reply ends the request like a network failure.
                if (result == null) {
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                // Only code 1000 is handled. Any other code leaves the list unchanged and shows no
                // message.
                switch (result.getCode()) {
                    case "1000":
                        PagedResult<Invoice> pagedResult = result.getBody();
                        final ArrayList<Invoice> rows = pagedResult.getRows();
                        // Missing or empty rows end the handling here. On a later page this leaves
                        // the list as it is.
                        if (rows == null || rows.size() <= 0) {
                            // An empty first page empties the list and shows the placeholder.
                            if (page == 1) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        invoices.clear();
                                        adapter.notifyDataSetChanged();
                                        noParkingRecord.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            return;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Page 1 replaces the list and later pages are appended. The
                                // change runs on the main thread, the same thread on which the
                                // adapter reads the list.
                                if (page == 1) {
                                    invoices.clear();
                                }
                                invoices.addAll(rows);
                                noParkingRecord.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        break;

                }
            }
        });
    }


    /**
     * Called from OkHttp callback threads. The flag is cleared there at once, while the spinner is
     * hidden on the main thread through handler.
     */
    private void stopRefreshing() {
        refreshing = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Works as stopRefreshing does, but for the later-page flag; both hide the one swipe spinner.
     */
    private void stopLoading() {
        loading = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

}
