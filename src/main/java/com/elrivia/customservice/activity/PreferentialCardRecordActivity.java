/*
 * Lists the member's bought preferential cards in a swipe-to-refresh RecyclerView. onCreate binds
 * the adapter to the goodsOrders list, shows the spinner and calls loadRecords. Every later pull
 * calls loadRecords again. loadRecords hands a callback to BusinessUtil.getBoughtPreferentialCard,
 * parses the reply on the callback's thread, then posts to the main-thread handler. There the
 * spinner stops and the rows are replaced, or the server's message is toasted.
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

import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.adapter.PreferentialBoughtRecordListAdapter;
import com.elrivia.customservice.datamodel.jsonmodel.GoodsFlowOrder;
import com.elrivia.customservice.datamodel.jsonmodel.PagedResult;
import com.elrivia.customservice.datamodel.jsonmodel.RequestParam;
import com.elrivia.customservice.utils.BusinessUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The member's preferential card purchases, each row read as the goods flow order of the purchase.
 */
public class PreferentialCardRecordActivity extends AppCompatActivity {

    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private PreferentialBoughtRecordListAdapter adapter;
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place, never
     * replaced. It is only changed inside runnables posted to handler.
     */
    private final List<GoodsFlowOrder> goodsOrders = new ArrayList<>();
    /**
     * Bound to the Looper of the thread that constructs the activity, the main thread, so
     * runnables posted from network callbacks may touch views.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferential_card_record);
        RecyclerView recyclerView = findViewById(R.id.card_record_list);
        emptyView = findViewById(R.id.no_parking_record);
        refreshLayout = findViewById(R.id.refresh_layout);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PreferentialBoughtRecordListAdapter(goodsOrders);
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRecords();
            }
        });
        // Shows the spinner for the first load, since setting it from code does not fire
        // onRefresh; only a user pull does.
        refreshLayout.setRefreshing(true);
        loadRecords();
    }

    private void loadRecords() {
        BusinessUtil.getBoughtPreferentialCard(this, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====getCardRecords====onFailure======" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(PreferentialCardRecordActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it, so the body can be read only this
                // once.
                String bodyStr = response.body().string();
                Logger.d("====getCardRecords====bodyStr======" + bodyStr);
                final RequestParam<PagedResult<GoodsFlowOrder>> result = BusinessUtil.parseReply(bodyStr,
                        new TypeReference<RequestParam<PagedResult<GoodsFlowOrder>>>(){});
                // A reply that does not parse is sent through onFailure, so the user gets the same
                // network-error toast and the spinner stops.
                if (result == null) {
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        // Only code "1000" counts as success. Any other code keeps the rows
                        // already shown and toasts the server's msg.
                        if ("1000".equals(result.getCode())) {
                            goodsOrders.clear();
                            // A success with no body or no rows still clears the list. For
                            // example, an empty reply leaves zero rows and the empty view becomes
                            // visible.
                            if (result.getBody() != null && result.getBody().getRows() != null) {
                                goodsOrders.addAll(result.getBody().getRows());
                            }
                            adapter.notifyDataSetChanged();
                            emptyView.setVisibility(goodsOrders.isEmpty() ? View.VISIBLE : View.GONE);
                        } else {
                            Toast.makeText(PreferentialCardRecordActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
