/*
 * Shows the home screen's two counters, parked times and unpaid orders, and opens other screens
 * when its tiles or counters are tapped. The counters start at zero and are then filled from a
 * signed JSON POST to the summary endpoint, which loadSummary sends on create and again from
 * onSelected. The OkHttp reply arrives on a background thread, so every view and toast change is
 * posted to handler, which onCreateView creates on the main thread. A successful summary is also
 * stored in AuthorityState, where MineFragment reads it. onAttach must set context before
 * onCreateView, because the views, request and toasts all read it.
 */
package com.elrivia.customservice.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.activity.ParkingLotActivity;
import com.elrivia.customservice.activity.ParkingRecordActivity;
import com.elrivia.customservice.activity.UnpayOrderActivity;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.ParkSummary;
import com.elrivia.customservice.datamodel.jsonmodel.RequestParam;
import com.elrivia.customservice.utils.BusinessUtil;
import com.elrivia.customservice.utils.SignUtil;
import com.elneto.caojil.tools.activity.WebActivity;

import java.io.IOException;
import java.util.HashMap;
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
import okhttp3.ResponseBody;

/*
 * 首页
 */
public class HomePageFragment extends Fragment {

    /**
     * Host context saved in onAttach; used for resources, AuthorityState, ServerUrls and toasts,
     * including from inside the network callback.
     */
    private Context context;
    private OnFragmentInteractionListener listener;
    private TextView parkedTimesView;
    private TextView unpayTimesView;

    /**
     * Created in onCreateView on the main thread, so runnables posted to it run on the main
     * thread; the network callback reaches the UI only through it.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_page, container, false);
        bindViews(view);
        // Assigned before refreshCounts sends the request, because the reply is handed to this
        // handler.
        handler = new Handler();
        refreshCounts();
        return view;
    }

    private void bindViews(View view) {
        parkedTimesView = view.findViewById(R.id.parked_times);
        unpayTimesView = view.findViewById(R.id.unpay_times);
        View quickPay = view.findViewById(R.id.quick_pay);
        View myParking = view.findViewById(R.id.parking);
        View parkingNews = view.findViewById(R.id.parking_news);

        quickPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getContext(), UnpayOrderActivity.class);
                getContext().startActivity(intent);
            }
        });
        myParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getContext(), ParkingLotActivity.class);
                getContext().startActivity(intent);
            }
        });
        parkingNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a page bundled in the app's assets, not a server address.
                WebActivity.start(context, "file:///android_asset/agreement.html");
            }
        });
        // Both counters open the same parking record screen.
        parkedTimesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), ParkingRecordActivity.class);
                getContext().startActivity(intent);
            }
        });
        unpayTimesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), ParkingRecordActivity.class);
                getContext().startActivity(intent);
            }
        });
    }

    private void refreshCounts() {
        // Zero counts are shown until a reply arrives. If the request fails or returns no summary,
        // the zeros stay.
        parkedTimesView.setText(context.getResources().getString(R.string.parked_n_times, 0));
        unpayTimesView.setText(context.getResources().getString(R.string.unpay_n_times, 0));
        loadSummary();
    }


    /**
     * Forwards the uri to the host. After onDetach, listener is null and the call does nothing.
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
        // A host that does not implement the listener makes attaching fail at once with a
        // RuntimeException.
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

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("HomePageFragment===========onResume================");
    }



    /**
     * Sends a new summary request. It needs onCreateView to have run, because the reply is
     * delivered through handler into the counter views.
     */
    public void onSelected() {
        loadSummary();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void loadSummary(){
        // A new client is built on each call, with 5-second connect and read timeouts.
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        RequestParam requestParam = new RequestParam();
        String note = SignUtil.generateNote();
        // Epoch milliseconds, as a decimal string.
        String timeStamp = String.valueOf(System.currentTimeMillis());

        requestParam.setTimestamp(timeStamp);

        Map requestBody = new HashMap();
        // The body carries only the logged-in member's id from AuthorityState.
        requestBody.put("memberId", AuthorityState.getInstant(context).getMember().getMemberId());
        requestParam.setBody(requestBody);
        requestParam.setNote(note);
        // The sign is computed only after timestamp, body and note are set, then stored on the
        // same object, so the serialized JSON carries all four.
        String sign = SignUtil.signParam(requestParam);
        requestParam.setSign(sign);

        // The whole envelope is serialized with fastjson and sent as the JSON POST body.
        RequestBody formBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(requestParam));
        Logger.d("====getSummary====url======"+ServerUrls.getInstance(context).getSummaryInfo());
        // The Authorization header carries the token kept in AuthorityState.
        Request request = new Request.Builder().url(ServerUrls.getInstance(context).getSummaryInfo()).addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(context).getToken()).post(formBody).build();
        Logger.d("====getSummary====requestData======"+JSON.toJSONString(requestParam));
        // enqueue returns at once. OkHttp then calls onFailure or onResponse on a background
        // thread, which is why the UI work below is posted to handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====getSummary====onFailure======"+e.getMessage());
                showToastResource(R.string.network_error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                // string() reads the whole body into memory, and the body can be read only once.
                String bodyStr = responseBody.string();
                Logger.d("====getSummary====bodyStr======"+bodyStr);
                // The response uses the same RequestParam envelope, typed to ParkSummary. A body
                // that is no reply ends like a failed request.
                RequestParam<ParkSummary> requestParam = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<ParkSummary>>(){});
                if(requestParam == null){
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                // an empty code is treated as "2000"
                if(TextUtils.isEmpty(requestParam.getCode())){
                    requestParam.setCode("2000");
                }

                // "1000" shows the counts, "2000" toasts the server's msg, and "4001" logs out.
                // Any other code changes nothing on screen. For example, a reply with code ""
                // becomes "2000" and toasts getMsg().
                switch (requestParam.getCode()) {
                    case "1000":
                        final ParkSummary summary = requestParam.getBody();
                        if(summary != null ){
                            // The summary is cached before the counters change, so
                            // MineFragment.refreshUi can show it later without its own request.
                            AuthorityState.getInstant(context).setParkSummary(summary);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    parkedTimesView.setText(context.getResources().getString(R.string.parked_n_times, summary.getParkCount()));
                                    unpayTimesView.setText(context.getResources().getString(R.string.unpay_n_times, summary.getUnpayCount()));
                                }
                            });
                        } else {

                            // A success reply with no body shows a fixed message, and the counters
                            // keep their previous values.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showToastResource(R.string.does_not_have_parking_order);
                                }
                            });
                        }
                        break;
                    case "2000":
                        showToast(requestParam.getMsg() );
                        break;
                    case "4001":
                        // Runs directly on the callback thread, not through handler.
                        BusinessUtil.logOut(context);
                        break;
                }
            }
        });
    }

    /**
     * Posts to handler so it can be called from the network thread. The message is final so the
     * runnable can capture it.
     */
    private void showToast(final String message){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same as showToast, but takes a string resource id, which Toast resolves itself.
     */
    private void showToastResource(final int resourceId){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
