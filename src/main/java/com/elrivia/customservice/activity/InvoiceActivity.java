/*
 * Lists orders the server reports as not yet invoiced, lets the user select some or all of them,
 * and opens IssueInvoiceActivity with the selected ones once their total reaches 200. Orders
 * arrive fifty per page from loadOrders, which posts a signed JSON request; on the main thread,
 * through handler, page 1 replaces the list and later pages are appended. Page 1 is fetched on
 * every resume and on each pull to refresh, and later pages are fetched when the list is scrolled
 * to its end. The refreshing and loading flags mark a page-1 or a later-page request in flight,
 * and each is cleared when that request answers or fails.
 */
package com.elrivia.customservice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.adapter.ParkingFlowOrderListAdapter;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.PagedResult;
import com.elrivia.customservice.datamodel.jsonmodel.ParkingFlowOrder;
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
 * 用户选取未开票的流水订单开发票
 */
public class InvoiceActivity extends AppCompatActivity {

    private RecyclerView orderList;
    private ParkingFlowOrderListAdapter adapter;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run there; the
     * OkHttp callbacks make every view and list change through it.
     */
    private final Handler handler = new Handler();
    private TextView orderNum;
    private ConstraintLayout layoutCollapse;
    private CheckBox selectAll;
    private TextView issueInvoice;
    /**
     * The adapter holds this same list. It is only changed inside handler runnables, each followed
     * by a notify call.
     */
    private List<ParkingFlowOrder> orders = new ArrayList<>();
    private TextView noPaymentRecord;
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
        setContentView(R.layout.activity_invoice);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // initViews creates the adapter, so item selection can only be enabled after it has run.
        initViews();
        enableItemSelect();
    }

    private void initViews() {
        orderList = findViewById(R.id.parking_flow_order_list);
        noPaymentRecord = findViewById(R.id.no_payment_record);
        refreshLayout = findViewById(R.id.refresh_layout);
        orderNum = findViewById(R.id.order_num);
        layoutCollapse = findViewById(R.id.layout_collapse);
        selectAll = findViewById(R.id.select_all);
        issueInvoice = findViewById(R.id.issue_invoice);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        linearLayoutManager = new LinearLayoutManager(this);
        orderList.setLayoutManager(linearLayoutManager);
        adapter = new ParkingFlowOrderListAdapter(orders);
        orderList.setAdapter(adapter);
        adapter.setOnItemSelectedChangeListener(new ParkingFlowOrderListAdapter.OnItemSelectedChangeListener() {
            @Override
            public void onSelectedCountChange(int count, double totalMoney) {
                // The listener is detached while the box is set, so this change made by the code
                // does not call adapter.selectAll and overwrite the user's single choices. For
                // example, with 3 orders and the third just ticked, count 3 equals size 3, and the
                // box turns on without touching the items.
                selectAll.setOnCheckedChangeListener(null);
                selectAll.setChecked(count == orders.size());
                selectAll.setOnCheckedChangeListener(checkedChangeListener);
                updateOrderNumText();
            }
        });

        selectAll.setOnCheckedChangeListener(checkedChangeListener);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.d("====onRefresh====isRefreshing=" + refreshLayout.isRefreshing());
                // A pull starts a page-1 load only for an authorized user with no pull already in
                // flight; otherwise the spinner that the pull just showed is hidden at once.
                if (AuthorityState.getInstant(InvoiceActivity.this).authorized() && !refreshing) {
                    loadOrders(1);
                    refreshing = true;
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        orderList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                Logger.d("=====card record==onloading==totalItemCount=====" + totalItemCount + " lastVisibleItem " + lastVisibleItem);
                // The next page is requested only when the last item is visible, nothing is
                // loading, and only full pages of 50 are held. A short page, first or last, means
                // no further requests.
                if (!loading && totalItemCount == lastVisibleItem + 1) {
                    if (orders.size() >= 50 && orders.size() % 50 == 0) {
                        // Integer division gives the next 1-based page. For example, 100 orders
                        // held asks for page 3.
                        loadOrders(orders.size() / 50 + 1);
                        loading = true;
                        Logger.d("=====card record==onloading==" + loading);
                    }
                }
            }
        });

        issueInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's running total of the selected orders must reach 200. Below that, a
                // toast names the limit and nothing is opened.
                if (adapter.getTotalMoney() < 200) {
                    Toast.makeText(InvoiceActivity.this,
                            getString(R.string.total_amount_less_than_n, 200d),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Selected orders are collected in list order and sent as one list extra keyed by
                // the order class name.
                ArrayList<ParkingFlowOrder> selectedOrders = new ArrayList<>();
                for (ParkingFlowOrder parkingFlowOrder : orders) {
                    if (parkingFlowOrder.isSelected()) {
                        selectedOrders.add(parkingFlowOrder);
                    }
                }
                Intent intent = new Intent(InvoiceActivity.this, IssueInvoiceActivity.class);
                intent.putExtra(ParkingFlowOrder.class.getName(), selectedOrders);
                startActivity(intent);
            }
        });
    }

    private void enableItemSelect() {
        adapter.setEnableItemSelect(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("refreshing=====" + refreshing + " loading== " + loading);
        // Every resume, the first one included, refetches page 1 unless a request is in flight.
        // Posting to refreshLayout defers both the spinner and the request to a later pass of the
        // main message queue.
        if (!refreshing && !loading) {
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    loadOrders(1);
                }
            });
        }
    }

    /**
     * Runs when the user toggles select all: it selects or clears every order in the adapter,
     * refreshes the total text and redraws all rows. It is built at field initialization, so it
     * already exists when initViews attaches it.
     */
    CheckBox.OnCheckedChangeListener checkedChangeListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            adapter.selectAll(isChecked);
            updateOrderNumText();
            Logger.d("==========OnCheckedChangeListener===" + isChecked);
            adapter.notifyDataSetChanged();
        }
    };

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
        Logger.d("==========stopLoading===" + loading);
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void updateOrderNumText() {
        // Shows the adapter's current total of the selected orders as a currency amount.
        orderNum.setText(getString(R.string.rmb_n, adapter.getTotalMoney()));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void loadOrders(final int page) {
        Logger.d("====searchNoneInvoiceOrder====currPage======" + page);
        // A new client is built for each request, with five-second connect and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        // The request wraps a page number and a fixed page size of 50, together with a timestamp
        // in milliseconds and a note from SignUtil. The sign is computed last, once all of these
        // are set on param.
        RequestParam<Map<String, String>> param = new RequestParam<>();
        String nonceStr = SignUtil.generateNote();
        param.setTimestamp(String.valueOf(System.currentTimeMillis()));
        Map<String, String> body = new HashMap<>();
        body.put("page", String.valueOf(page));
        body.put("pageSize", "50");
        param.setBody(body);
        param.setNote(nonceStr);
        String sign = SignUtil.signParam(param);
        param.setSign(sign);

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // The signed param is serialized to JSON and posted with a JSON content type, with the
        // stored token as the Authorization header.
        final RequestBody formBody = FormBody.create(mediaType, JSON.toJSONString(param));
        Logger.d("====searchNoneInvoiceOrder====url======" + ServerUrls.getInstance(this).getNoneInvoiceFlowOrder());
        Request request = new Request.Builder().url(ServerUrls.getInstance(this).getNoneInvoiceFlowOrder())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody)
                .build();
        // enqueue returns at once. Both callbacks run on an OkHttp worker thread, so they reach
        // the views only through handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====searchNoneInvoiceOrder====onFailure======" + e.getMessage());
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
                        Toast.makeText(InvoiceActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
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
                Logger.d("====searchNoneInvoiceOrder====bodyStr======" + bodyStr);

                RequestParam<PagedResult<ParkingFlowOrder>> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<PagedResult<ParkingFlowOrder>>>() {
                });
                if (result == null) {
                    // Handling the body as a network failure clears the flag again and shows the
                    // network error toast.
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                // Code "1000" fills the list. Any other code is shown like a refusal, with the
                // server's message.
                switch (result.getCode()) {

                    case "1000":

                        final PagedResult<ParkingFlowOrder> pagedResult = result.getBody();
                        // When page 1 has no rows, the list is emptied, selections are cleared and
                        // the placeholder is shown. When a later page has no rows, nothing
                        // changes.
                        if (pagedResult == null || pagedResult.getRows() == null || pagedResult.getRows().size() <= 0) {
                            if (page == 1) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        orders.clear();
                                        adapter.notifyDataSetChanged();
                                        adapter.selectAll(false);
                                        noPaymentRecord.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (page == 1) {
                                    orders.clear();
                                }
                                orders.addAll(pagedResult.getRows());
                                // The adapter's total is recalculated over the enlarged list
                                // before the rows are redrawn.
                                adapter.calTotalSum();
                                noPaymentRecord.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                                // Page 1 replaces the list and clears all selections; an appended
                                // page keeps the user's selections.
                                if (page == 1) {
                                    adapter.selectAll(false);
                                }
                            }
                        });
                        break;

                    case "2000":
                    default:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // For code "2000" and any other the server's message is shown as
                                // it stands.
                                Toast.makeText(InvoiceActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            }
        });
    }
}
