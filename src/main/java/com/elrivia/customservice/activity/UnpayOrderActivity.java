/*
 * Lists parking orders still awaiting payment. loadOrders POSTs a signed request for parking
 * records with the stored token in the Authorization header. It keeps only rows whose needPay() is
 * true, and on the main thread that filtered list replaces the adapter's rows. Pull-to-refresh
 * repeats the whole request.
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
import com.elrivia.customservice.adapter.ParkingOrderListAdapter;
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

/**
 * Quick pay: the member's parking orders that still need payment, taken from the parking records.
 * Each row pays the order or opens its detail.
 */
public class UnpayOrderActivity extends AppCompatActivity {

    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private ParkingOrderListAdapter adapter;
    /**
     * Shared with the adapter as the same instance, so it is refilled in place and changed only on
     * the main thread.
     */
    private final List<ParkingOrder> orders = new ArrayList<>();
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unpay_order);
        RecyclerView recyclerView = findViewById(R.id.order_list);
        emptyView = findViewById(R.id.no_parking_record);
        refreshLayout = findViewById(R.id.refresh_layout);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ParkingOrderListAdapter(orders);
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOrders();
            }
        });
        // Shows the spinner for the first load; setting it from code does not call onRefresh.
        refreshLayout.setRefreshing(true);
        loadOrders();
    }

    private void loadOrders() {
        // A new client per load with 5-second connect and read timeouts; a timeout ends in
        // onFailure and the network-error toast.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        RequestParam<Map<String, String>> requestParam = new RequestParam<>();
        requestParam.setTimestamp(String.valueOf(System.currentTimeMillis()));
        Map<String, String> body = new HashMap<>();
        // One request for page 1 with 100 rows. Only unpaid orders among those first 100 records
        // can be listed; with 150 records, an unpaid order among the last 50 is not shown.
        body.put("page", "1");
        body.put("pageSize", "100");
        requestParam.setBody(body);
        requestParam.setNote(SignUtil.generateNote());
        // The sign is computed after timestamp, body and note are set, so signParam sees them
        // filled in.
        requestParam.setSign(SignUtil.signParam(requestParam));
        RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                JSON.toJSONString(requestParam));
        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(this).getParkingRecordList())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====getUnpayOrders====onFailure======" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(UnpayOrderActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyStr = response.body().string();
                Logger.d("====getUnpayOrders====bodyStr======" + bodyStr);
                final RequestParam<PagedResult<ParkingOrder>> result = BusinessUtil.parseReply(bodyStr,
                        new TypeReference<RequestParam<PagedResult<ParkingOrder>>>(){});
                if (result == null) {
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                // The filter runs on the callback thread into a fresh local list, so the shared
                // orders list is never touched off the main thread. With any code but "1000" this
                // list stays empty and is not used.
                final List<ParkingOrder> unpaid = new ArrayList<>();
                if ("1000".equals(result.getCode()) && result.getBody() != null && result.getBody().getRows() != null) {
                    for (ParkingOrder order : result.getBody().getRows()) {
                        if (order.needPay()) {
                            unpaid.add(order);
                        }
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        // On success the list is replaced even when no order needs payment, which
                        // shows the empty view. Any other code keeps the previous rows and toasts
                        // the server's msg.
                        if ("1000".equals(result.getCode())) {
                            orders.clear();
                            orders.addAll(unpaid);
                            adapter.notifyDataSetChanged();
                            emptyView.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
                        } else {
                            Toast.makeText(UnpayOrderActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
