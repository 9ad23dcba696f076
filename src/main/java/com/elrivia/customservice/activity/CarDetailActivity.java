/*
 * Shows one bound car's details and lets the user unbind it after checking an SMS code. onCreate
 * reads a CarInfo from the intent and fills the plate, bind date and park count from it, then
 * loadCarDetail posts a signed request and fills the saved-money and card-count labels from the
 * reply. The unbind button opens a dialog. Its send button calls requestVerifyCode, which on
 * success disables that button and starts a 60-second countdown driven by countdownRunnable on the
 * shared handler. Typing four characters stores verifyCode, calls unbindCar and closes the dialog.
 * Each request builds its own OkHttpClient with 5-second timeouts, and each reply is handed back
 * to the main thread before views change.
 */
package com.elrivia.customservice.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.CarInfo;
import com.elrivia.customservice.datamodel.jsonmodel.ParkSummary;
import com.elrivia.customservice.datamodel.jsonmodel.RequestParam;
import com.elrivia.customservice.utils.BusinessUtil;
import com.elrivia.customservice.utils.SignUtil;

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

/**
 * Views are bound in initViews. The dialog views are bound in showGetVerifyCodeDialog, so they are
 * null until the dialog has been opened once.
 */
public class CarDetailActivity extends AppCompatActivity {

    /**
     * sendVerifyCode and resendTimeDown come from the dialog layout and are rebound each time a
     * new dialog is built. The countdown and requestVerifyCode always act on the latest dialog's
     * views.
     */
    private TextView plateNo, bandedTime, parkedTimes, unbindButton, parkingCountText, saveMoney, cardCount, sendVerifyCode, resendTimeDown;
    private View loginProgress;
    /**
     * Holds the first four characters typed into the dialog. unbindCar sends it as "captcha".
     */
    private String verifyCode;
    /**
     * Holds only the most recently built dialog. countdownRunnable checks whether this one is
     * showing.
     */
    private AlertDialog verifyDialog;
    private ImageView carImage;
    private CarInfo carInfo;
    /**
     * Created in initViews on the main thread, so runnables posted to it run on the main looper.
     * The request callbacks use this to touch views from OkHttp's background threads.
     */
    private Handler handler;
    /**
     * Set to 60 by a successful code request and lowered by one on each countdown tick.
     */
    int countdownSeconds;
    /**
     * Reposts itself every 1000 ms while the dialog is showing and the counter is above zero. If
     * the dialog is dismissed, the chain simply stops and the send button is left as it was.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (verifyDialog != null && verifyDialog.isShowing()) {
                // This is a pre-decrement, so the label shows the value after it drops: the first
                // tick shows 59, and the tick that brings the counter to 0 is the sixtieth.
                resendTimeDown.setText(getResources().getString(R.string.n_second, --countdownSeconds));
                // On the last tick the label is cleared and sending a new code is allowed again.
                if (countdownSeconds == 0) {
                    resendTimeDown.setText("");
                    sendVerifyCode.setEnabled(true);
                } else {
                    handler.postDelayed(countdownRunnable, 1000);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_details);
        // The extra is keyed by the CarInfo class name and read as a Serializable, so the caller
        // must put it under that same key.
        carInfo = (CarInfo) getIntent().getSerializableExtra("com.elrivia.customservice.datamodel.jsonmodel.CarInfo");
        // Without a car there is nothing to show. Returning here also skips initViews, so no view
        // or handler is set up.
        if (carInfo == null) {
            finish();
            return;
        }
        initViews();
        populateCarInfo();
    }

    private void initViews() {
        carImage = findViewById(R.id.car_img);
        plateNo = findViewById(R.id.plate_no);
        bandedTime = findViewById(R.id.banded_time);
        parkedTimes = findViewById(R.id.parked_times);
        unbindButton = findViewById(R.id.unbind);
        parkingCountText = findViewById(R.id.parked_times_2);
        saveMoney = findViewById(R.id.save_money);
        cardCount = findViewById(R.id.card_count);
        loginProgress = findViewById(R.id.login_progress);
        unbindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click builds a fresh dialog rather than reusing the last one.
                showGetVerifyCodeDialog();
            }
        });
        // Must be set before any request starts, because the unbind and code callbacks post
        // through it. Both are only reachable from the dialog, which needs the views bound above.
        handler = new Handler();
    }

    private void populateCarInfo() {
        plateNo.setText(carInfo.getCarLicenseNum());
        // The bind time is shown as a four-digit year, two-digit month and two-digit day,
        // separated by slashes.
        bandedTime.setText(getResources().getString(R.string.banded_time_yyyy_mm_dd,DateFormat.format("yyyy/MM/dd", carInfo.getBindTime())));
        parkedTimes.setText(getResources().getString(R.string.parked_n_times, carInfo.getParkCount()));
        // Uses the same park count as the line above, with the label and the number on separate
        // lines.
        parkingCountText.setText(getResources().getString(R.string.parking) + "\n" + carInfo.getParkCount());
        // The server figures arrive later on a background thread. Until then the saved-money and
        // card-count labels keep their layout values.
        loadCarDetail(carInfo.getCarLicenseNum());
    }

    /**
     * Shows or hides the progress view. On API 13 and later it sets the visibility at once and
     * then fades alpha to 1 or 0 over the platform's short animation time.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setLoadingVisible(final boolean loading) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            loginProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
            // setListener replaces any earlier listener on this animator, so only the latest
            // call's loading value is applied when a fade ends.
            loginProgress.animate().setDuration(shortAnimTime).alpha(loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                    public void onAnimationEnd(Animator animation) {
                loginProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Below API 13 there is no fade, only a visibility switch.
            loginProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void showGetVerifyCodeDialog(){
        // A new dialog replaces the field each time. A countdown still tied to an older dialog
        // stops once that dialog is no longer showing.
        verifyDialog = new AlertDialog.Builder(this).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_get_verify_code,null);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView phoneNum = (TextView) view.findViewById(R.id.phone_num);
        final EditText verifyCodeInput = (EditText) view.findViewById(R.id.verify_code);
        sendVerifyCode = (TextView) view.findViewById(R.id.send_verify_code);
        resendTimeDown = (TextView) view.findViewById(R.id.resend_time_down);
        title.setText(R.string.unbind_car_confirm_phone_number);
        // Fills the phone line with the account stored in AuthorityState.
        phoneNum.setText(AuthorityState.getInstant(this).getAccount());
        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit. Once four or more characters are present, only the
                // first four are kept: pasting "123456" gives verifyCode "1234".
                if (s.length() >= 4) {
                    verifyCode = s.toString().substring(0, 4);
                    // unbindCar reads verifyCode, so it must be assigned first. Dismissing the
                    // dialog afterwards also ends any running countdown.
                    unbindCar();
                    verifyDialog.dismiss();
                }
            }
        });
        sendVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestVerifyCode();
            }
        });
        verifyDialog.setView(view);
        verifyDialog.show();
    }

    /**
     * 加载车辆的详细信息
     *
     * @param carNumber 车牌号
     */
    private void loadCarDetail(String carNumber) {
        //配置超时时间
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        // 参数
        RequestParam commRequestParam = new RequestParam();
        // Unlike the other two requests, this one sets a note and a timestamp on the RequestParam
        // before signParam is called.
        String note = SignUtil.generateNote();
        commRequestParam.setTimestamp(String.valueOf(System.currentTimeMillis()));
        Map<String, String> params = new HashMap();
        params.put("carLicenseNum", carNumber);
        commRequestParam.setBody(params);
        commRequestParam.setNote(note);
        commRequestParam.setSign(SignUtil.signParam(commRequestParam));
        // FormBody.create resolves to RequestBody's static factory, so the body is the JSON text
        // with a JSON media type, not form-encoded fields.
        RequestBody formBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(commRequestParam));
        //请求
        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(this).getCarDetail())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody).build();
        Logger.d("====getCarDetail====formBody======" + JSON.toJSONString(formBody));
        // enqueue delivers its callbacks on an OkHttp worker thread. That is why every view change
        // below is passed to the main thread.
        client.newCall(request).enqueue(new Callback() {
            /**
             * 请求失败
             */
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CarDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            /**
             * 请求成功
             */
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read as a string only once, so it is kept for both logging and
                // parsing.
                String bodyStr = response.body().string();
                Logger.d("====getCarDetail====bodyStr======" + bodyStr);
                // Parses into RequestParam with a ParkSummary body. A reply that parseReply cannot
                // read comes back as null.
                final RequestParam result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<ParkSummary>>() {
                });
                if (result == null) {
                    // An unreadable reply goes through the same path as a network failure, showing
                    // the network-error toast.
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                // "1000" fills the figures. Any other code shows the server's message, as "2000".
                switch (result.getCode()) {
                    case "1000":
                        final ParkSummary carDetail = (ParkSummary) result.getBody();
                        // A success reply with no body leaves the labels unchanged and shows
                        // nothing.
                        if (carDetail != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The raw figure is divided by 100 as a double, so a value of
                                    // 1250 shows as 12.5.
                                    saveMoney.setText(getResources().getString(R.string.saved) + "\n" + (double)carDetail.getSaveMoney() / 100 );
                                    cardCount.setText(getResources().getString(R.string.preferential_card) + "\n" + carDetail.getCardCount());
                                }
                            });
                        }
                        break;
                    case "2000":
                    default:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CarDetailActivity.this,result.getMsg(),Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            }
        });
    }

    /**
     * 解绑车辆
     */
    private void unbindCar() {
        // The progress view is shown here and hidden by every callback.
        setLoadingVisible(true);
        //配置超时时间
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        // 参数
        RequestParam commRequestParam = new RequestParam();
        Map<String, String> params = new HashMap();
        // The plate comes from the CarInfo received in onCreate, and the code comes from what was
        // typed in the dialog.
        params.put("carLicenseNum", carInfo.getCarLicenseNum());
        params.put("captcha", verifyCode);
        commRequestParam.setBody(params);
        // This signature covers only the body set above, since no note or timestamp is set here.
        commRequestParam.setSign(SignUtil.signParam(commRequestParam));
        RequestBody formBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(commRequestParam));
        Logger.d("====unbindCar====url======" + ServerUrls.getInstance(this).getUnbindCar());
        //请求
        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(this).getUnbindCar())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody).build();
        Logger.d("====unbindCar====formBody======" + JSON.toJSONString(formBody));
        client.newCall(request).enqueue(new Callback() {
            /**
             * 请求失败
             */
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====unbindCar====onFailure======" + e.getMessage());
                // Posting to the main-looper handler has the same effect as runOnUiThread. It is
                // the only place the progress view is hidden when the network fails.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingVisible(false);
                        Toast.makeText(CarDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            /**
             * 请求成功
             */
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyStr = response.body().string();
                Logger.d("====unbindCar====bodyStr======" + bodyStr);
                final RequestParam result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<String>>() {
                });
                if (result == null) {
                    // An unreadable reply is treated as a network failure, so onFailure also hides
                    // the progress view.
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                switch (result.getCode()) {
                    case "1000":
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CarDetailActivity.this, R.string.unbind_success, Toast.LENGTH_SHORT).show();
                                // The toast is queued first, then the main thread waits half a
                                // second before hiding the progress view and closing this screen.
                                SystemClock.sleep(500);
                                setLoadingVisible(false);
                                finish();
                            }
                        });
                        break;
                    case "2000":
                    default:
                        // Any code other than "1000" keeps the screen open and shows the server's
                        // message. The dialog is already gone, so unbinding again means reopening
                        // it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingVisible(false);
                                Toast.makeText(CarDetailActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            }
        });
    }
    /**
     * 请求验证码
     * */
    private void requestVerifyCode(){
        // The progress view stays up until one of the callbacks below hides it.
        setLoadingVisible(true);
        //配置超时时间
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        // 参数
        RequestParam commRequestParam = new RequestParam();
        Map<String, String> params = new HashMap();
        // The body carries only smsType and, like unbindCar, is signed without a note or
        // timestamp.
        params.put("smsType","4");
        commRequestParam.setBody(params);
        commRequestParam.setSign(SignUtil.signParam(commRequestParam));
        RequestBody formBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(commRequestParam));
        Logger.d("====getVerifyCode====url======" + ServerUrls.getInstance(this).getMemberVerifyCode());
        //请求
        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(this).getMemberVerifyCode())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody).build();
        Logger.d("====getVerifyCode====formBody======" + JSON.toJSONString(formBody));
        // These callbacks also run off the main thread and use handler, so the dialog's views are
        // touched only on the main looper.
        client.newCall(request).enqueue(new Callback() {
            /**
             * 请求失败
             */
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====getVerifyCode====onFailure======" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingVisible(false);
                        Toast.makeText(CarDetailActivity.this,R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            /**
             * 请求成功
             */
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyStr = response.body().string();
                Logger.d("====getVerifyCode====bodyStr======" + bodyStr);
                final RequestParam result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<String>>() {
                });
                if (result == null) {
                    // As in the other requests, an unparseable reply gives the network-error toast
                    // and hides the progress view.
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                switch (result.getCode()) {
                    case "1000":
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingVisible(false);
                                Toast.makeText(CarDetailActivity.this,R.string.send_success,Toast.LENGTH_SHORT).show();
                                // Turns off the send button of the dialog built most recently.
                                // countdownRunnable turns it back on when the count reaches zero.
                                sendVerifyCode.setEnabled(false);
                                countdownSeconds = 60;
                                // The label shows 60 at once, and the first tick runs one second
                                // later. A countdown still running from an earlier send is
                                // stopped first, so only one runs.
                                resendTimeDown.setText(getResources().getString(R.string.n_second, countdownSeconds));
                                handler.removeCallbacks(countdownRunnable);
                                handler.postDelayed(countdownRunnable, 1000);
                            }
                        });
                        break;
                    case "2000":
                    default:
                        // Failure codes leave the send button enabled and start no countdown, so
                        // the user can ask again right away.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingVisible(false);
                                Toast.makeText(CarDetailActivity.this,result.getMsg(),Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            }
        });
    }
}
