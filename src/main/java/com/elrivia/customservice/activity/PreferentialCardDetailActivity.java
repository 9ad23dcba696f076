/*
 * Shows one preferential parking card and lets the user buy it for one of their bound cars.
 * onCreate reads the card passed in the intent, then loadData starts two requests at once: one
 * fetches the card's goods and rule detail, which fillDetail renders on the main thread, and one
 * fetches the member's cars into boundCars. Tapping buy on a card with no card number opens a
 * popup listing boundCars. Choosing a car posts a purchase request and, on success, hands the
 * prepayment result to WeChat pay and closes the screen. Network callbacks run off the main
 * thread, so every view change and list update is posted back through handler or runOnUiThread.
 */
package com.elrivia.customservice.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.adapter.CarBindStateListAdapter;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.CarInfo;
import com.elrivia.customservice.datamodel.jsonmodel.PrePaymentResult;
import com.elrivia.customservice.datamodel.jsonmodel.PreferentialCardDetail;
import com.elrivia.customservice.datamodel.jsonmodel.PreferentialCardInfo;
import com.elrivia.customservice.datamodel.jsonmodel.RequestParam;
import com.elrivia.customservice.utils.BusinessUtil;
import com.elrivia.customservice.utils.SignUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public class PreferentialCardDetailActivity extends AppCompatActivity {

    /**
     * Card passed in by the caller. It is never null after onCreate, which finishes the activity
     * otherwise, and its card number decides whether the screen treats the card as bought.
     */
    private PreferentialCardInfo cardInfo;
    /**
     * Detail from the server, null until fetchCardDetail succeeds; fillDetail must only run after
     * it is set.
     */
    private PreferentialCardDetail cardDetail;
    private List<PreferentialCardInfo> cardInfos = new ArrayList<>();
    /**
     * The member's cars that are still bound, shared with the popup adapter. loadBoundCars refills
     * it in place on the main thread, and it stays empty until that reply arrives.
     */
    private List<CarInfo> boundCars = new ArrayList<>();

    /**
     * Header views of the card itself, which fillDetail fills from both cardInfo and cardDetail.
     */
    private TextView preferentialCardName,
            preferentialCardNum,
            preferentialCardType,
            preferentialCardPlateNo,
            preferentialCardValidTime,
            preferentialCardLeftTimes;
    // 卡详情
    //卡名称
    private TextView cardName;
    //说明
    private TextView cardDescription;
    /**
     * Current price in yuan, converted from cents in fillDetail.
     */
    private TextView currentCost;
    //原价
    private TextView originalCost;
    //售卖时间段
    private TextView onSaleDuration;
    //销售状态
    private TextView saleStatus;
    //使用次数
    private TextView usageCount;
    //描述
    private TextView goodsDescription;

    //立即购买
    private TextView buyNowButton;

    /**
     * Progress overlay shown while a purchase request is pending; see setLoading.
     */
    private View loginProgress;
    /**
     * Created in initViews on the main thread, so runnables posted to it from network callbacks
     * run on the main thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferential_card_details);
        // The card must be present before initViews and loadData run, since the buy listener and
        // both requests read it.
        cardInfo = (PreferentialCardInfo) getIntent().getSerializableExtra(PreferentialCardInfo.EXTRA);
        if (cardInfo == null) {
            finish();
            return;
        }
        initViews();
        loadData();
    }

    /**
     * Looks views up in the content layout, so it must run after setContentView. It also wires the
     * buy button and creates handler.
     */
    private void initViews() {
        preferentialCardName = this.findViewById(R.id.preferential_card_name);
        preferentialCardNum = this.findViewById(R.id.preferential_card_num);
        preferentialCardType = this.findViewById(R.id.preferential_card_type);
        preferentialCardPlateNo = this.findViewById(R.id.preferential_card_plate_no);
        preferentialCardValidTime = this.findViewById(R.id.preferential_card_valid_time);
        preferentialCardLeftTimes = this.findViewById(R.id.preferential_card_left_times);

        cardName = this.findViewById(R.id.card_name);
        cardDescription = this.findViewById(R.id.card_description);
        currentCost = this.findViewById(R.id.current_cost);
        originalCost = this.findViewById(R.id.original_cost);
        onSaleDuration = this.findViewById(R.id.on_sale_duration);
        saleStatus = this.findViewById(R.id.sale_status);
        usageCount = this.findViewById(R.id.usage_count);
        goodsDescription = this.findViewById(R.id.goods_description);

        buyNowButton = this.findViewById(R.id.buy_now);
        loginProgress = findViewById(R.id.login_progress);
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a card without a card number can be bought. For a card already owned, the
                // button shows its purchase date and a tap does nothing.
                if (TextUtils.isEmpty(cardInfo.getCardNo())) {
                    showBindCarPopup();
                }
            }
        });
        handler = new Handler();
    }

    /**
     * Both requests run at the same time and may finish in either order; the popup shows whatever
     * boundCars holds when it is opened.
     */
    private void loadData() {
        fetchCardDetail(cardInfo.getCardGoodsId());
        loadBoundCars();
    }

    /**
     * Runs on the main thread after cardDetail is set. Fields shared by both states are filled
     * first. The branch then uses the owned card's remaining counts and days when cardNo is set,
     * or the card's full fee count and limit days when it is not.
     */
    private void fillDetail() {
        preferentialCardName.setText(cardDetail.getFeeCutRule().getFeeCardName());
        preferentialCardNum.setText(cardInfo.getCardNo());
        preferentialCardValidTime.setText(getResources().getString(R.string.valid_until_x, DateFormat.format("yyyy/MM/dd", cardDetail.getFeeCardGoods().getOffSaleTime())));

        // This second setText replaces the rule name set above, so the header shows the name from
        // cardInfo.
        preferentialCardName.setText(cardInfo.getFeeCardName());

        cardName.setText(cardDetail.getFeeCutRule().getFeeCardName());
        // Prices come as integer cents and are shown in yuan, for example 1990 becomes 19.90 in the
        // rmb_n format.
        currentCost.setText(getResources().getString(R.string.rmb_n, (cardDetail.getFeeCardGoods().getCurrentPrice() / 100.0)));
        originalCost.setText(getResources().getString(R.string.rmb_n, (cardDetail.getFeeCardGoods().getOriginalPrice() / 100.0)));
        // The strike-through sets the original price apart from the current price shown beside it.
        originalCost.setPaintFlags(originalCost.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        onSaleDuration.setText(getResources().getString(R.string.on_sale_duration_xxxx, DateFormat.format("yyyy/MM/dd", cardDetail.getFeeCardGoods().getOnSaleTime()) + "-" + DateFormat.format("yyyy/MM/dd", cardDetail.getFeeCardGoods().getOffSaleTime())));
        // Only the off-sale time is compared: a card whose offSaleTime is one day ahead shows as
        // on sale, and one whose time has passed shows as off sale.
        boolean onSale = System.currentTimeMillis() < cardDetail.getFeeCardGoods().getOffSaleTime();
        saleStatus.setText(onSale ? R.string.on_sale : R.string.off_sale);
        // The goods description is HTML and is rendered as styled text.
        goodsDescription.setText(Html.fromHtml(cardDetail.getFeeCardGoods().getGoodsDesc()));
        if (!TextUtils.isEmpty(cardInfo.getCardNo())) {
            preferentialCardLeftTimes.setText(getResources().getString(R.string.can_park_n_times, cardInfo.getRemainTimes()));
            // The description uses the rule's total fee count, while the header above shows the
            // times remaining from cardInfo.
            cardDescription.setText(getResources().getString(R.string.can_park_n_times, cardDetail.getFeeCutRule().getFeeCount()) + "  " + getResources().getString(R.string.valid_time_n_days, cardInfo.getRemainDay()));
            // The used count is the total minus the remaining times; for example, a rule of 10
            // with 3 left shows 7.
            usageCount.setText(getResources().getString(R.string.usage_times_n, (cardDetail.getFeeCutRule().getFeeCount() - cardInfo.getRemainTimes())));
            if (!TextUtils.isEmpty(cardInfo.getCarLicenseNum())) {
                preferentialCardPlateNo.setText(cardInfo.getCarLicenseNum());
            }
            // An owned card's button shows its purchase date instead of a buy action.
            buyNowButton.setText(getString(R.string.buy_at_xx, DateFormat.format("yyyy/MM/dd", cardInfo.getCreateTime())));
        } else {
            preferentialCardLeftTimes.setText(getResources().getString(R.string.can_park_n_times, cardInfo.getFeeCount()));
            cardDescription.setText(getResources().getString(R.string.can_park_n_times, cardInfo.getFeeCount()) + "  " + getResources().getString(R.string.valid_time_n_days, cardInfo.getLimitDay()));
            // An unbought card has no usage yet, so the count is fixed at 0.
            usageCount.setText(getResources().getString(R.string.usage_times_n, 0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setLoading(final boolean loading) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            loginProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
            loginProgress.animate().setDuration(shortAnimTime).alpha(
                    loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    loginProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            loginProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds a dialog listing boundCars as it stands at this moment; if the list is empty, the
     * empty-state group with the bind-now action is shown instead. Picking a car closes the dialog
     * and starts the purchase for that car. Bind now opens BindCarActivity and leaves this dialog
     * open.
     */
    private void showBindCarPopup() {

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View popup = LayoutInflater.from(this).inflate(R.layout.popup_choose_bind_car, null);
        RecyclerView carListView = popup.findViewById(R.id.car_list);
        Group noBoundCars = popup.findViewById(R.id.group_no_banded_car);
        TextView bindNow = popup.findViewById(R.id.bind_now);
        TextView back = popup.findViewById(R.id.back);
        bindNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PreferentialCardDetailActivity.this, BindCarActivity.class);
                startActivity(intent);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        noBoundCars.setVisibility(boundCars.size() > 0 ? View.GONE : View.VISIBLE);
        carListView.setLayoutManager(new LinearLayoutManager(this));
        CarBindStateListAdapter carListAdapter = new CarBindStateListAdapter(boundCars);
        carListAdapter.setOnCardBindRequestListener(new CarBindStateListAdapter.OnCardBindRequestListener() {
            @Override
            public void onCardBindRequest(final CarInfo car) {
                dialog.dismiss();
                buyPreferentialCard(car);
            }
        });
        carListView.setAdapter(carListAdapter);
        dialog.setView(popup);
        dialog.show();

    }

    /**
     * Posts a purchase order for the card goods and the chosen car, showing the progress overlay
     * until the reply arrives. On code 1000 the reply body is the prepayment result passed to
     * WeChat pay, and the activity finishes. Any other code shows the server's message, and a
     * transport error or unparsable reply shows a network error.
     */
    private void buyPreferentialCard(final CarInfo car) {
        setLoading(true);
        // Each request builds its own client with 5-second connect and read timeouts.
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        RequestParam<Map<String, Object>> param = new RequestParam<>();
        Map<String, Object> body = new HashMap<>();
        body.put("cardGoodsId", cardInfo.getCardGoodsId());
        // 支付渠道 5：微信
        body.put("paymentChannel", "5");
        body.put("paymentBehavior", "2");
        // 购买车辆ID
        body.put("memberCarRelaId", car.getMemberCarId());
        param.setBody(body);
        // The sign is computed from the param after the body is set, so every field must be in
        // place before this call.
        param.setSign(SignUtil.signParam(param));

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // The body is the JSON text of the signed param, sent as application/json.
        RequestBody formBody = FormBody.create(mediaType, JSON.toJSONString(param));
        String url = ServerUrls.getInstance(PreferentialCardDetailActivity.this).getBuyPreferentialCard();
        Logger.d("====buyPreferentialCard====url======" + url);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody).build();
        Logger.d("====buyPreferentialCard====loginBody======" + JSON.toJSONString(body));
        // The callbacks run off the main thread, so every UI change below goes through handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====buyPreferentialCard====onFailure======" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        Toast.makeText(PreferentialCardDetailActivity.this,
                                R.string.network_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A response body can be read only once, so it is kept in bodyStr for both logging
                // and parsing.
                String bodyStr = response.body().string();
                Logger.d("====buyPreferentialCard====bodyStr======" + bodyStr);
                RequestParam<PrePaymentResult> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<PrePaymentResult>>() {
                });
                if (result == null) {
                    // An unparsable reply is handled like a network failure: loading is cleared
                    // and a network error is shown.
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                switch (result.getCode()) {
                    case "1000":
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                BusinessUtil.startWeChatPay(PreferentialCardDetailActivity.this, result.getBody());
                                setLoading(false);
                                // The loading overlay is cleared before the screen closes, once
                                // payment has been handed off.
                                finish();
                            }
                        });
                        break;
                    // For "2000" and any other code the server's own message is shown to the user.
                    case "2000":
                    default:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setLoading(false);
                                Toast.makeText(PreferentialCardDetailActivity.this,
                                        result.getMsg(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            }
        });
    }

    /**
     * Fetches the member's cars through BusinessUtil. On code 1000 it tags the car whose plate
     * matches this card's plate with the card goods id, drops cars that have an unbind time, and
     * copies the rest into boundCars. Codes 2000 and others are ignored without a message. Only a
     * transport failure or an unparsable reply shows a toast.
     */
    private void loadBoundCars() {
        BusinessUtil.getCarList(this, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====getCarList====onFailure======" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PreferentialCardDetailActivity.this,
                                R.string.network_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyStr = response.body().string();
                Logger.d("====getCarList====bodyStr======" + bodyStr);
                RequestParam<ArrayList<CarInfo>> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<ArrayList<CarInfo>>>() {
                });
                if (result == null) {
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                switch (result.getCode()) {
                    case "1000":
                        final List<CarInfo> cars = result.getBody();
                        if (cars != null && cars.size() > 0) {
                            for (Iterator<CarInfo> iterator = cars.iterator(); iterator.hasNext(); ) {
                                CarInfo car = iterator.next();
                                // Plates match on exact string equality, and a car with an empty
                                // plate never matches.
                                if (!TextUtils.isEmpty(car.getCarLicenseNum()) &&
                                        car.getCarLicenseNum().equals(cardInfo.getCarLicenseNum())) {
                                    car.setCardGoodsId(cardInfo.getCardGoodsId());
                                }
                                // A positive unbind time marks the car as unbound, so it is
                                // removed and cannot be chosen in the popup. The tag is set before
                                // the removal, so a matching unbound car is still dropped.
                                if (car.getUnbindTime() > 0L) {
                                    iterator.remove();
                                }
                            }
                            // The contents are replaced in place rather than assigning a new list,
                            // because the popup adapter is built on this same boundCars instance.
                            // A null or empty response keeps the previous contents. The popup reads
                            // the list on the main thread, so it is replaced there.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    boundCars.clear();
                                    boundCars.addAll(cars);
                                }
                            });
                        }
                        break;
                    case "2000":
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Requests the detail of the given card goods id; the param carries a timestamp and a
     * generated note, and both are set before signing. On code 1000 with a body, cardDetail is set
     * and fillDetail runs on the main thread. A 1000 reply with no body leaves the screen
     * unfilled, other codes show the server's message, and failures show a network error.
     */
    private void fetchCardDetail(final String cardGoodsId) {
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        RequestParam<Map<String, String>> requestParam = new RequestParam<>();
        String note = SignUtil.generateNote();
        requestParam.setTimestamp(String.valueOf(System.currentTimeMillis()));
        Map<String, String> map = new HashMap<>();
        map.put("id", cardGoodsId);
        requestParam.setBody(map);
        requestParam.setNote(note);
        requestParam.setSign(SignUtil.signParam(requestParam));

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

        RequestBody formBody = FormBody.create(mediaType, JSON.toJSONString(requestParam));

        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(this).getPreferentialCardDetail())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody)
                .build();
        Logger.d("====getPreferentialCardDetail====formBody======" + JSON.toJSONString(formBody));
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PreferentialCardDetailActivity.this,
                                R.string.network_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyStr = response.body().string();
                Logger.d("====getPreferentialCardDetail====bodyStr======" + bodyStr);
                RequestParam<PreferentialCardDetail> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<PreferentialCardDetail>>() {
                });
                if (result == null) {
                    // A parsing failure reuses onFailure, so it shows the network error toast.
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                switch (result.getCode()) {
                    case "1000":
                        final PreferentialCardDetail detail = result.getBody();
                        if (detail != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cardDetail = detail;
                                    fillDetail();
                                }
                            });
                        }
                        break;
                    case "2000":
                    default:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PreferentialCardDetailActivity.this,
                                        result.getMsg(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }

            }
        });
    }
}
