/*
 * Lists the user's bound cars and switches between the list, an empty-state group and an add link,
 * with four cars as the limit for adding more. onCreate builds the views and applies an early
 * state from the cached park summary. onResume reloads the list every time, so coming back from
 * BindCarActivity refreshes it. Each reply is filtered of unbound cars. The list is then replaced
 * and the views updated inside a handler post.
 */
package com.elrivia.customservice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.adapter.CarListAdapter;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.datamodel.jsonmodel.CarInfo;
import com.elrivia.customservice.datamodel.jsonmodel.RequestParam;
import com.elrivia.customservice.utils.BusinessUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MyCarActivity extends AppCompatActivity {
    private RecyclerView carRecyclerView;
    private Group noBandedCarGroup;
    private TextView bindNowView;
    private TextView addNowView;
    private CarListAdapter carAdapter;
    /**
     * Given to the adapter in initViews; it is replaced only inside handler posts, next to
     * notifyDataSetChanged.
     */
    private List<CarInfo> cars = new ArrayList<>();
    /**
     * Created during construction on the main thread, so the posted runnables run on the main
     * thread.
     */
    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_car);
        initViews();
        updateEmptyState();
    }

    private void initViews() {
        carRecyclerView = findViewById(R.id.car_list);
        noBandedCarGroup = findViewById(R.id.group_no_banded_car);
        bindNowView = findViewById(R.id.bind_now);
        addNowView = findViewById(R.id.add_now);
        // Both the bind and the add links open BindCarActivity; the new car shows up through the
        // reload in onResume.
        bindNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyCarActivity.this, BindCarActivity.class);
                startActivity(intent);
            }
        });
        addNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyCarActivity.this, BindCarActivity.class);
                startActivity(intent);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        carRecyclerView.setLayoutManager(layoutManager);
        carAdapter = new CarListAdapter(cars);
        carRecyclerView.setAdapter(carAdapter);
    }

    /**
     * Hides the empty-state group until a reply decides it. A cached summary with getCarCount 4 or
     * more hides the add link early: a count of 4 hides it, while 3 leaves it as laid out.
     */
    private void updateEmptyState() {
        noBandedCarGroup.setVisibility(View.GONE);
        if (AuthorityState.getInstant(this).getParkSummary() != null && AuthorityState.getInstant(this).getParkSummary().getCarCount() >= 4) {
            addNowView.setVisibility(View.GONE);
            return;
        }
        if (cars.size() >= 4) {
            addNowView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate.
        loadCarList();
    }

    private void loadCarList() {
        BusinessUtil.getCarList(this, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====getCarList====onFailure======" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyCarActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole reply body into memory at once.
                String bodyStr = response.body().string();
                Logger.d("====getCarList====bodyStr======" + bodyStr);
                RequestParam<ArrayList<CarInfo>> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<ArrayList<CarInfo>>>(){});
                // A body that is empty, not JSON or has no code gives null and shows the data
                // error instead.
                if (result != null) {
                    // "1000" fills the list. Any other code shows the server's message, as
                    // "2000".
                    switch (result.getCode()) {
                        case "1000":
                            final List<CarInfo> data = result.getBody();
                            // A null list skips the update entirely, so the views keep their
                            // previous state; an empty one shows the empty state.
                            if (data != null) {
                                // 移除已解绑的车
                                Iterator<CarInfo> it = data.iterator();
                                while (it.hasNext()) {
                                    CarInfo item = it.next();
                                    // Filtering runs before the post, on the reply's own list. A
                                    // getUnbindTime of 0 or less keeps the car, and any positive
                                    // value drops it.
                                    if (item.getUnbindTime() > 0) {
                                        it.remove();
                                    }
                                }
                                // Replaces instead of appending, so repeated resumes do not
                                // duplicate cars. This is filled on the main thread, in the post,
                                // next to the notify.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cars.clear();
                                        cars.addAll(data);
                                        // If no car came back or every one was unbound, the list
                                        // is empty. The empty-state group is shown and adding is
                                        // offered only through it.
                                        if (cars.size() > 0) {
                                            noBandedCarGroup.setVisibility(View.GONE);
                                            // Three cars leave the add link visible, while four or
                                            // more hide it, matching the limit in
                                            // updateEmptyState.
                                            if (cars.size() < 4) {
                                                addNowView.setVisibility(View.VISIBLE);
                                            } else {
                                                addNowView.setVisibility(View.GONE);
                                            }
                                        } else {
                                            noBandedCarGroup.setVisibility(View.VISIBLE);
                                            addNowView.setVisibility(View.GONE);
                                        }
                                        carAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            break;
                        case "2000":
                        default:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Shows whatever message the server sent, which is captured
                                    // from result when the post runs.
                                    Toast.makeText(MyCarActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                    }
                } else {
                    // The data error toast is distinct from the network error toast in onFailure.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyCarActivity.this, R.string.data_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
