/*
 * Shows the discount cards on sale in a pull-to-refresh list loaded from the server. onAttach
 * keeps the host context and listener, and onCreateView wires the list to the shared cards list
 * and starts the first load; a pull or onSelected reloads it. Each load sends a signed JSON
 * request that OkHttp answers on its own thread. The outcome is handed to the main thread through
 * handler, and only there are cards, the adapter and the views changed. onSelected needs the view
 * to be built already, since loadCards uses refreshLayout.
 */
package com.elrivia.customservice.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.adapter.PreferentialCardListAdapter;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.PagedResult;
import com.elrivia.customservice.datamodel.jsonmodel.PreferentialCardInfo;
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

/*
 * 优惠：在售的优惠卡
 */
public class PreferentialCardFragment extends Fragment {

    private Context context;
    private OnFragmentInteractionListener listener;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private PreferentialCardListAdapter adapter;
    /**
     * The adapter holds this very list, so each load clears and refills it in place and then
     * notifies the adapter, instead of replacing it.
     */
    private final List<PreferentialCardInfo> cards = new ArrayList<>();
    /**
     * Created on the thread that builds the view, so the Runnables posted to it run there and may
     * touch views.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preferential_card, container, false);
        RecyclerView cardList = view.findViewById(R.id.card_list);
        emptyView = view.findViewById(R.id.no_parking_record);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        // Relies on onAttach having stored context first, which the fragment lifecycle ensures
        // before onCreateView.
        cardList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new PreferentialCardListAdapter(cards);
        cardList.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCards();
            }
        });
        // Must exist before the first loadCards below, since that load's callbacks post through
        // it.
        handler = new Handler();
        loadCards();
        return view;
    }

    /**
     * Forwards the uri to the host; after onDetach the listener is null and the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // A host that doesn't implement the listener fails here at attach time with a
        // RuntimeException, not later on first use.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Reloads the cards on sale, so a card bought meanwhile shows its state.
     */
    public void onSelected() {
        loadCards();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Requests only the first page of at most 50 cards, so any cards past that never appear. Each
     * call builds its own client with 5-second connect and read timeouts. Overlapping loads are
     * not cancelled, and whichever reply arrives last decides the list.
     */
    private void loadCards() {
        // The spinner goes on here, and every path below turns it off on the main thread: failure,
        // an unreadable reply, an error code or success.
        refreshLayout.setRefreshing(true);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        RequestParam<Map<String, String>> requestParam = new RequestParam<>();
        requestParam.setTimestamp(String.valueOf(System.currentTimeMillis()));
        Map<String, String> body = new HashMap<>();
        body.put("page", "1");
        body.put("pageSize", "50");
        requestParam.setBody(body);
        // The note and sign are set last because signParam receives the whole envelope, so
        // timestamp, body and note must already be in place for it to see them.
        requestParam.setNote(SignUtil.generateNote());
        requestParam.setSign(SignUtil.signParam(requestParam));
        RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(requestParam));
        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(context).getPreferentialCardList())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(context).getToken())
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp thread, so the spinner and toast are posted to handler; the
                // cards shown before stay as they were.
                Logger.d("====getPreferentialCards====onFailure======" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole body as one string; the response stream can be read only once.
                String bodyStr = response.body().string();
                Logger.d("====getPreferentialCards====bodyStr======" + bodyStr);
                final RequestParam<PagedResult<PreferentialCardInfo>> result = BusinessUtil.parseReply(bodyStr,
                        new TypeReference<RequestParam<PagedResult<PreferentialCardInfo>>>(){});
                // A body that parseReply can't read as a reply is handled like a network failure,
                // so the user gets the same toast and the spinner stops.
                if (result == null) {
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        // Only code "1000" replaces the list; any other code shows the server's
                        // msg and leaves the old cards on screen.
                        if ("1000".equals(result.getCode())) {
                            cards.clear();
                            // A missing body or missing rows counts as no cards, so the list
                            // empties and the empty view appears.
                            if (result.getBody() != null && result.getBody().getRows() != null) {
                                cards.addAll(result.getBody().getRows());
                            }
                            adapter.notifyDataSetChanged();
                            emptyView.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
                        } else {
                            Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
