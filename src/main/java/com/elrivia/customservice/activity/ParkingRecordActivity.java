/*
 * Shows parking records for the token held in AuthorityState as a list loaded ten rows a page,
 * with pull-to-refresh and loading of the next page when the user scrolls to the end. onCreate
 * binds the views and posts a first load of page 1. The refresh listener reloads page 1, and the
 * scroll listener asks for the next page once the last row is fully in view. loadPage sends a
 * signed JSON POST through OkHttp, and the reply arrives on a worker thread, so changes to the
 * rows, the views and the two loading flags are posted through the handler to the UI thread. A
 * page 1 reply replaces the rows, later pages are appended, and a page 1 with no rows shows the
 * empty view.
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
import com.elrivia.customservice.adapter.ParkingRecordListAdapter;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.PagedResult;
import com.elrivia.customservice.datamodel.jsonmodel.ParkingOrder;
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

public class ParkingRecordActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private ParkingRecordListAdapter adapter;
    /**
     * Rows shown so far, in page order. The scroll listener derives the next page number from its
     * size, and it is only changed inside runnables posted to the UI thread.
     */
    private List<ParkingOrder> orders = new ArrayList<>();
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread; the OkHttp callbacks use it to reach views and fields.
     */
    private Handler handler = new Handler();
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set by the pull-to-refresh listener so a second pull is refused while a reload is running,
     * and cleared again by finishLoading.
     */
    private boolean loading;
    /**
     * Set by the scroll listener so the stream of scroll events at the end of the list requests
     * the next page only once, until finishLoading clears it.
     */
    private boolean loadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_record);

        initViews();
        startInitialRefresh();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.parking_record_list);
        emptyView = findViewById(R.id.no_parking_record);
        refreshLayout = findViewById(R.id.refresh_layout);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ParkingRecordListAdapter(orders);
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.d("====onRefresh=====");
                // A pull with no authorization, or one made while a reload is running, only turns
                // off the spinner that the gesture started.
                if (!AuthorityState.getInstant(ParkingRecordActivity.this).authorized() || loading) {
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
                if (loadingMore || lastCompletelyVisibleItem != itemCount - 1 || orders.size() % 10 != 0) return;
                // The next page follows from the rows held, at ten a page; for example, with 20
                // rows this asks for page 3.
                loadPage(orders.size() / 10 + 1);
                loadingMore = true;
            }
        });
    }

    private void startInitialRefresh() {
        // Posting to the view defers the work until it is attached, so turning the spinner on
        // takes effect before page 1 is requested.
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
        // A new client with 5-second connect and read timeouts is built for every page request.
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
        // The page size is fixed at ten, the same figure the scroll listener uses to compute page
        // numbers and to recognize a short last page.
        body.put("pageSize", String.valueOf(10));
        requestParam.setBody(body);
        requestParam.setNote(note);
        // Signing comes after the timestamp, note and body are set on the param that is passed in,
        // and before the param is serialized into the body.
        requestParam.setSign(SignUtil.signParam(requestParam));
        RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                JSON.toJSONString(requestParam));

        String url = ServerUrls.getInstance(this).getParkingRecordList();
        Logger.d("====getParkingRecords====url======" + url);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody)
                .build();
        Logger.d("====getParkingRecords====formBody======" + JSON.toJSONString(formBody));
        // enqueue runs the call in the background, and both callbacks arrive on an OkHttp worker
        // thread rather than the UI thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====getParkingRecords====onFailure======" + e.getMessage());
                // The flags and the spinner are reset whichever page failed, so a later pull or
                // scroll can try again.
                finishLoading();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ParkingRecordActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The reset is posted before the body is read, so the flags are cleared even if
                // reading or parsing the body throws.
                finishLoading();
                String bodyStr = response.body().string();
                Logger.d("====getParkingRecords====bodyStr======" + bodyStr);
                final RequestParam<PagedResult<ParkingOrder>> result = BusinessUtil.parseReply(bodyStr,
                        new TypeReference<RequestParam<PagedResult<ParkingOrder>>>(){});
                // A body that is no reply ends like a failed request, leaving the list as it was.
                if (result == null) {
                    // Routing through onFailure posts finishLoading a second time, which only
                    // repeats the reset, and shows the network error toast.
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                switch (result.getCode()) {
                    case "1000":
                        final PagedResult<ParkingOrder> parkingOrderList = result.getBody();
                        if (parkingOrderList != null && parkingOrderList.getRows() != null
                                && parkingOrderList.getRows().size() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A page 1 reply, from the first load or a pull, replaces
                                    // every row; later pages are appended after the rows already
                                    // held.
                                    if (page == 1) orders.clear();
                                    orders.addAll(parkingOrderList.getRows());
                                    emptyView.setVisibility(View.GONE);
                                    // A full data set change is signalled because a page 1 reply
                                    // can replace every row, not only add rows at the end.
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            // No rows: on page 1 the list is emptied and the empty view and toast
                            // shown; an empty later page leaves the rows as they are.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (page == 1) {
                                        orders.clear();
                                        adapter.notifyDataSetChanged();
                                        emptyView.setVisibility(View.VISIBLE);
                                        Toast.makeText(ParkingRecordActivity.this, R.string.does_not_have_parking_order, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        break;
                    // Any other code carries a server message that is shown to the user as is.
                    case "2000":
                    default:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ParkingRecordActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            }
        });
    }

    /**
     * The flags and the spinner are changed in a runnable posted to the UI thread, because callers
     * run off it; so the flags are cleared only after the listener that set them has returned.
     */
    private void finishLoading() {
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
