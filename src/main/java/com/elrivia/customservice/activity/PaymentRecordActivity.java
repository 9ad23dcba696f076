/*
 * Shows payment flow records for the token held in AuthorityState as a list loaded ten rows a
 * page, refreshed by pulling down and extended when the user scrolls to the last row. onCreate
 * binds the views and posts the first load of page 1, and the refresh and scroll listeners call
 * loadPage with page 1 or the next page number. loadPage posts a signed JSON request through
 * OkHttp, and its worker-thread callbacks pass list, view and flag changes to the UI thread
 * through the handler. Page 1 rows replace the list, later pages are appended, and a reply with no
 * rows changes nothing.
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
import com.elrivia.customservice.adapter.PaymentRecordListAdapter;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.FlowOrder;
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
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PaymentRecordActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private PaymentRecordListAdapter adapter;
    /**
     * Rows shown so far, in page order. Its size gives the next page number, and it is only
     * changed in runnables posted to the UI thread.
     */
    private List<FlowOrder> flowOrders = new ArrayList<>();
    /**
     * Created on the main thread along with the activity, so the network callbacks can post view
     * and field changes to the UI thread.
     */
    private Handler handler = new Handler();
    private SwipeRefreshLayout refreshLayout;
    /**
     * Guards pull-to-refresh: it is true from a pull until finishLoading runs, and any pull made
     * while it is set is dropped.
     */
    private boolean loading;
    /**
     * Guards scroll paging, so that many scroll events at the end of the list send one request for
     * the next page.
     */
    private boolean loadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_record);

        initViews();
        startInitialRefresh();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.payment_record_list);
        emptyView = findViewById(R.id.no_parking_record);
        refreshLayout = findViewById(R.id.refresh_layout);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new PaymentRecordListAdapter(flowOrders);
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.d("====onRefresh=====");
                // With no authorization, or with a reload already running, the pull only turns off
                // the spinner it started.
                if (!AuthorityState.getInstant(PaymentRecordActivity.this).authorized() || loading) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                emptyView.setVisibility(View.GONE);
                loadPage(1);
                loading = true;
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastCompletelyVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                int itemCount = layoutManager.getItemCount();
                // A short last page (rows held not a multiple of ten) means there is no further
                // page, so it isn't asked for again.
                if (loadingMore || lastCompletelyVisibleItem != itemCount - 1 || flowOrders.size() % 10 != 0) return;
                // For example, with 30 rows this asks for page 4; with 27 rows the check above has
                // already returned.
                loadPage(flowOrders.size() / 10 + 1);
                loadingMore = true;
            }
        });
    }

    private void startInitialRefresh() {
        // Runs once the view is attached, turning the spinner on before page 1 is requested.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadPage(1);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void loadPage(final int page) {
        // Every request gets its own client, with 5-second connect and read timeouts.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        RequestParam<Map<String, String>> requestParam = new RequestParam<>();
        String note = SignUtil.generateNote();
        long requestTime = System.currentTimeMillis();
        requestParam.setTimestamp(String.valueOf(requestTime));
        Map<String, String> body = new HashMap<>();
        body.put("page", String.valueOf(page));
        // Ten rows a page, matching the divisor the scroll listener uses for page numbers.
        body.put("pageSize", String.valueOf(10));
        requestParam.setBody(body);
        requestParam.setNote(note);
        // The sign is computed over the param after its timestamp, note and body have been set.
        requestParam.setSign(SignUtil.signParam(requestParam));
        RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                JSON.toJSONString(requestParam));

        String url = ServerUrls.getInstance(this).getFlowOrders();
        Logger.d("====getFlowOrders====url======" + url);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody)
                .build();
        Logger.d("====getFlowOrders====formBody======" + JSON.toJSONString(formBody));
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====getFlowOrders====onFailure======" + e.getMessage());
                // Clears both flags and the spinner for any failed page, so paging and refreshing
                // can start again.
                finishLoading();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PaymentRecordActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Posted before the body is read, so the reset happens even if reading or parsing
                // throws.
                finishLoading();
                String bodyStr = response.body().string();
                Logger.d("====getFlowOrders====bodyStr======" + bodyStr);
                final RequestParam<PagedResult<FlowOrder>> result = BusinessUtil.parseReply(bodyStr,
                        new TypeReference<RequestParam<PagedResult<FlowOrder>>>(){});
                // An unparsable, empty or codeless reply ends like a failed request.
                if (result == null) {
                    // This also posts a second, repeated reset and shows the network error toast.
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                switch (result.getCode()) {
                    case "1000":
                        final PagedResult<FlowOrder> flowOrderList = result.getBody();
                        // When there are no rows nothing is posted, so a pull that finds none
                        // keeps the old rows and leaves the empty view hidden, as onRefresh left
                        // it.
                        if (flowOrderList != null && flowOrderList.getRows() != null
                                && flowOrderList.getRows().size() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A page 1 reply replaces the rows; any later page is appended
                                    // after them.
                                    if (page == 1) flowOrders.clear();
                                    flowOrders.addAll(flowOrderList.getRows());
                                    emptyView.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        break;
                    // Shows the server's own message text for this and any other code.
                    case "2000":
                    default:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PaymentRecordActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            }
        });
    }

    private void finishLoading() {
        // The flags and the spinner are changed in a posted runnable since this runs on a worker
        // thread; so the flags are cleared only after the listener that set them has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loadingMore = false;
                refreshLayout.setRefreshing(false);
            }
        });
    }

}
