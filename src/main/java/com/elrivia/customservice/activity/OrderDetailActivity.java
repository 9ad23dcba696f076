/*
 * Shows one parking order passed in through the intent extra and fills most fields directly from
 * it. It then fetches a detail record from the server to fill the parking lot fields and to supply
 * the charging rule dialog. onCreate reads the order, binds the views, fills them, and then posts
 * a signed JSON request. The response callback runs off the main thread and hands its results to
 * the UI thread through runOnUiThread. The orderDetail field stays null until a "1000" reply with
 * a body arrives, so any code that reads it must allow for null.
 */
package com.elrivia.customservice.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.OrderDetail;
import com.elrivia.customservice.datamodel.jsonmodel.ParkingOrder;
import com.elrivia.customservice.datamodel.jsonmodel.RequestParam;
import com.elrivia.customservice.utils.BusinessUtil;
import com.elrivia.customservice.utils.SignUtil;
import com.elrivia.customservice.utils.Timespan;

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

public class OrderDetailActivity extends AppCompatActivity {
    /**
     * Set once in onCreate and non-null from then on, because the activity finishes when the extra
     * is missing.
     */
    private ParkingOrder parkingOrder;
    /**
     * Written only on the UI thread after a successful reply, and read by fillParkingLotInfo and
     * showChargingRuleDialog.
     */
    private OrderDetail orderDetail;

    private ImageView carImage;
    private TextView cardCost;
    private TextView cost;
    private TextView parkTime;
    private TextView orderNo;
    private TextView orderStatus;
    private TextView parkArea;
    private TextView parkAddress;
    private TextView cashierNo;
    private TextView timeIn;
    private TextView timeOut;
    private TextView viewChargingRule;
    private TextView flowOrderNo;
    private TextView payNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        parkingOrder = (ParkingOrder)this.getIntent().getSerializableExtra(ParkingOrder.PARKING_ORDER);
        // The return is needed because finish() does not stop onCreate, and setupViews would
        // dereference a null order.
        if (parkingOrder == null) {
            finish();
            return;
        }

        // bindViews must run before setupViews, which writes to the view fields it assigns.
        bindViews();
        setupViews();
        requestOrderDetail(parkingOrder);
    }

    private void bindViews() {
        carImage = (ImageView)findViewById(R.id.car_img);
        cardCost = (TextView)findViewById(R.id.card_cost);
        cost = (TextView)findViewById(R.id.cost);
        parkTime = (TextView)findViewById(R.id.park_time);
        orderNo = (TextView)findViewById(R.id.order_no);
        orderStatus = (TextView)findViewById(R.id.order_status);
        parkArea = (TextView)findViewById(R.id.park_area);
        parkAddress = (TextView)findViewById(R.id.park_address);
        cashierNo = (TextView)findViewById(R.id.cashier_no);
        timeIn = (TextView)findViewById(R.id.time_in);
        timeOut = (TextView)findViewById(R.id.time_out);
        viewChargingRule = (TextView)findViewById(R.id.view_charging_rule);
        flowOrderNo = (TextView)findViewById(R.id.flow_order_no);
        payNow = (TextView)findViewById(R.id.pay_now);
    }

    private void setupViews() {
        cardCost.setText(parkingOrder.getCarLicenseNumber());
        // The amount is stored in hundredths, so 1250 becomes 12.5 and shows as "¥12.5", since the
        // double division keeps no trailing zero.
        cost.setText("¥" + parkingOrder.getFlowsAfterDiscountMoney()/100.0);
        // A leave time of 0 means the car is still parked, so the duration is measured from
        // arrival to the current time instead.
        parkTime.setText(Timespan.format("d天k小时m分钟", Timespan.sub(parkingOrder.getArriveTime(),
                parkingOrder.getLeaveTime() == 0 ? System.currentTimeMillis() : parkingOrder.getLeaveTime())));
        orderNo.setText(parkingOrder.getParkingOrderNo());

        // Only a finished stay shows a paid or unpaid status; any other status shows the
        // in-parking text.
        if (parkingOrder.getStatus() == ParkingOrder.PARKING_STATUS_PARK_END) {
            orderStatus.setText(parkingOrder.getFlowsPayStatus() == ParkingOrder.PAY_STATUS_PAY_END ? R.string.payed : R.string.unpaid);
        } else {
            orderStatus.setText(R.string.in_the_parking);
        }

        timeIn.setText(DateFormat.format("yyyy/MM/dd kk:mm:ss", parkingOrder.getArriveTime()));

        // For a stay that has not ended, the leave-time view keeps whatever text the layout gives
        // it.
        if (parkingOrder.getStatus() == ParkingOrder.PARKING_STATUS_PARK_END) {
            timeOut.setText(DateFormat.format("yyyy/MM/dd kk:mm:ss", parkingOrder.getLeaveTime()));
        }


        // This label follows the pay status alone, whatever the parking status is.
        if (parkingOrder.getFlowsPayStatus() == ParkingOrder.PAY_STATUS_PAY_END) {
            payNow.setText(R.string.payed);
        } else {
            payNow.setText(R.string.unpaid);
        }

        viewChargingRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChargingRuleDialog();
            }
        });

        payNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on an order that needPay rejects do nothing; otherwise the payment flow
                // starts with the order's id.
                if (parkingOrder.needPay()) {
                    BusinessUtil.getPaymentURL(OrderDetailActivity.this, parkingOrder.getParkingOrderId());
                }
            }
        });
    }

    /**
     * Called only from the UI-thread runnable, after orderDetail has been set to a non-null value.
     */
    private void fillParkingLotInfo() {
        parkArea.setText(orderDetail.getRegionName());

        // 设置停车场地址
        parkAddress.setText(orderDetail.getLotName());

        // 设置收银台编号
        cashierNo.setText(orderDetail.getCashierNo());

        // 设置流水订单编号
        if (orderDetail.getFlowOrder() != null) {
            // When there is no flow order, this view keeps its layout text.
            flowOrderNo.setText(orderDetail.getFlowOrder().getFlowOrderNumber());
        }
    }

    private void showChargingRuleDialog() {
        // Taps before the detail response arrives, or on a detail without a charge rule, are
        // ignored.
        if (orderDetail == null || orderDetail.getChargeRule() == null) {
            return;
        }

        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    // The empty handler only gives the confirm button a label; AlertDialog
                    // dismisses itself when a button is clicked.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setTitle(R.string.charging_rule_desc)
                .setMessage(orderDetail.getChargeRule().getChargeDesc())
                .show();
    }

    private void requestOrderDetail(ParkingOrder order) {
        // A new client is built for each request, with 5-second connect and read timeouts.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        RequestParam<Object> requestParam = new RequestParam<>();
        String note = SignUtil.generateNote();
        requestParam.setTimestamp(String.valueOf(System.currentTimeMillis()));
        Map<String, Object> map = new HashMap<>();
        map.put("parkingOrderId", order.getParkingOrderId());
        requestParam.setBody(map);
        requestParam.setNote(note);
        // signParam runs only after the timestamp, body and note are set, so it sees their final
        // values; the sign is attached afterwards.
        String sign = SignUtil.signParam(requestParam);
        requestParam.setSign(sign);

        // The serialized RequestParam is posted as a JSON body; FormBody.create is the static
        // RequestBody factory reached through the subclass.
        RequestBody body = FormBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(requestParam));


        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(this).getOrderDetail())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(body).build();
        Logger.d("====getOrderDetail====formBody======" + JSON.toJSONString(body));


        // enqueue returns at once, and both callbacks run on an OkHttp worker thread, so every
        // view or Toast call below goes through runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OrderDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read as a string only once, so the same string is logged and
                // then parsed.
                String bodyStr = response.body().string();
                Logger.d("====getOrderDetail====bodyStr======" + bodyStr);
                final RequestParam<OrderDetail> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<OrderDetail>>(){});
                // A reply that does not parse is passed to onFailure, so the user sees the same
                // network-error toast as for a failed connection.
                if (result == null) {
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }

                // "1000" fills the detail; any other code shows the server's message.
                switch (result.getCode()) {
                    case "1000":
                        final OrderDetail orderDetail = result.getBody();
                        // A "1000" reply with no body changes nothing and shows no message.
                        if (orderDetail != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The field is assigned on the UI thread, before
                                    // fillParkingLotInfo reads it, so the dialog and the fill see
                                    // the same value.
                                    OrderDetailActivity.this.orderDetail = orderDetail;
                                    fillParkingLotInfo();
                                }
                            });
                        }
                        break;

                    // "2000" falls through to the default case, so it and any unknown code show
                    // the server's message.
                    case "2000":
                    default:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OrderDetailActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            }
        });
    }
}
