/*
 * Shows lot areas fetched from the server and hands the tapped one back to the calling screen.
 * onCreate binds an adapter to lotAreas and starts one signed JSON request. The OkHttp callback
 * runs off the main thread, so every list or toast change is posted through handler. The reply's
 * area tree is flattened so each parent is followed by its children. When the adapter reports a
 * tapped row, onSelectedNumberChange puts that area in the result intent and finishes.
 */
package com.elrivia.customservice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.adapter.LotAreaListAdapter;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.LotArea;
import com.elrivia.customservice.datamodel.jsonmodel.RequestParam;
import com.elrivia.customservice.utils.BusinessUtil;
import com.elrivia.customservice.utils.SignUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LotAreaActivity extends AppCompatActivity implements LotAreaListAdapter.OnSelectedChangeListener {
    private LotAreaListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Created while the activity is constructed on the main thread, so its posts run on the main
     * thread where views and the adapter may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Handed to the adapter in onCreate; it is changed only inside handler posts and each change
     * is followed by notifyDataSetChanged.
     */
    private List<LotArea> lotAreas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lot_area);

        recyclerView = findViewById(R.id.lot_area_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The activity is passed as the adapter's OnSelectedChangeListener, which is how
        // onSelectedNumberChange is reached.
        adapter = new LotAreaListAdapter(lotAreas, this);
        recyclerView.setAdapter(adapter);
        loadLotAreas();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void loadLotAreas() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        // A raw RequestParam is used; the reply is parsed with its own typed RequestParam.
        RequestParam param = new RequestParam<>();
        String note = SignUtil.generateNote();
        param.setTimestamp(String.valueOf(System.currentTimeMillis()));
        param.setBody(new HashMap<>());
        param.setNote(note);
        // signParam receives the param only after timestamp, body and note are set, so whatever it
        // reads from them is already final.
        param.setSign(SignUtil.signParam(param));

        // The body is the JSON text of param, sent with a JSON media type.
        RequestBody formBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(param));
        Logger.d("====getLotArea====url======" + ServerUrls.getInstance(this).getLotArea());
        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(this).getLotArea())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody)
                .build();
        Logger.d("====getLotArea====formBody======" + JSON.toJSONString(formBody));
        // enqueue returns at once and runs the call on an OkHttp worker thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====getLotArea====onFailure======" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LotAreaActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyStr = response.body().string();
                Logger.d("====getLotArea====bodyStr======" + bodyStr);
                RequestParam<ArrayList<LotArea>> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<ArrayList<LotArea>>>(){});
                if (result == null) {
                    // A reply that parseReply cannot turn into a result is treated like a network
                    // failure, so the user sees the same network error toast.
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                // "1000" fills the list. Any other code shows the server's message.
                switch (result.getCode()) {
                    case "1000":
                        final ArrayList<LotArea> data = result.getBody();
                        Logger.d("====getLotArea====1000======" + data);
                        // A null or empty body shows nothing, neither rows nor a toast.
                        if (data != null && data.size() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Appends instead of replacing; loadLotAreas runs only from
                                    // onCreate, so each activity instance fills the list once.
                                    lotAreas.addAll(flattenAreas(data));
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        break;
                    case "2000":
                    default:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LotAreaActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            }
        });
    }


    @Override
    public void onSelectedNumberChange(int position) {
        Intent data = new Intent();
        // position indexes the flattened list, so tapping a child row returns the child, not its
        // parent.
        LotArea area = lotAreas.get(position);
        data.putExtra("extra_lot_area", area);
        setResult(RESULT_OK, data);
        finish();
    }

    // Flattens the area tree into a list, marking areas that have children as level "1"
    private List<LotArea> flattenAreas(List<LotArea> areas) {
        List<LotArea> data = new ArrayList<>();
        // Depth-first, parent before children: A with children B and C, then D, gives A, B, C, D,
        // and only A gets level "1".
        for (LotArea item : areas) {
            data.add(item);
            if (item.getChild() != null && item.getChild().size() > 0) {
                // This mutates the reply's own objects; areas without children keep whatever level
                // they came with.
                item.setLevel("1");
                data.addAll(flattenAreas(item.getChild()));
            }
        }
        return data;
    }
}
