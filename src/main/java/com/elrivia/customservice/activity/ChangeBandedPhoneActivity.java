/*
 * Replaces the signed-in member's bound mobile number in two steps. Step one shows the current
 * number, asks the server to text an unbind code (smsType 5), and moves to step two once a
 * 4-character code is typed. Step two requests a bind code (smsType 6) for a new number, then
 * submits the new number with both codes as soon as the bind code reaches 4 characters. Each
 * request builds its own OkHttp client, signs a RequestParam body, posts it as JSON with the
 * stored token, and returns every UI change to the main thread through uiHandler. One countdown
 * Runnable and counter drive the resend timers of both steps.
 */
package com.elrivia.customservice.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.PagedResult;
import com.elrivia.customservice.datamodel.jsonmodel.ParkingOrder;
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

public class ChangeBandedPhoneActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Progress indicator for the submit request; its visibility also serves as the in-flight guard
     * that the bind-code watcher checks before submitting again.
     */
    private View loginProgress;

    private TextView phoneNumText;
    private EditText verifyCodeInput;
    private TextView sendVerifyCodeButton;
    private TextView nextStepButton;
    private TextView resendTimeDownText;

    private Group stepOneGroup;
    private Group stepTwoGroup;

    private TextView stepLabel;

    private EditText bindPhoneInput;
    private EditText bindVerifyCodeInput;
    private TextView getBindVerifyCodeButton;
    private TextView resendBindButton;
    private TextView resendTimeDownBindText;

    private final Handler handler = new Handler();

    /**
     * Created in bindViews during onCreate, so it runs on the main thread; OkHttp callbacks arrive
     * on a background thread and post every view change through it.
     */
    private Handler uiHandler;

    /**
     * Shared by both steps and reset to 60 on each successful send. Because each tick shows the
     * value and then decrements it, "60" appears twice: once set directly at t=0, then again at
     * the first tick, which lowers it to 59. Ticks at t=2..60 show 59 down to 1, and the tick at
     * t=61 finds 0 and re-enables the buttons.
     */
    private int countdownSeconds;
    /**
     * Reschedules itself every 1000 ms until the counter reaches zero, and writes to whichever
     * step's countdown text belongs to the visible group.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // At zero, the unbind and bind send buttons are re-enabled, so a code can be asked
            // for again.
            if (countdownSeconds == 0){
                resendTimeDownText.setText("");
                sendVerifyCodeButton.setEnabled(true);
                resendTimeDownBindText.setText("");
                // not bound from the layout, so it may be null
                if (resendBindButton != null) {
                    resendBindButton.setEnabled(true);
                }
                getBindVerifyCodeButton.setEnabled(true);
            }else {
                if (stepTwoGroup.getVisibility() == View.VISIBLE){
                    resendTimeDownBindText.setText(getResources().getString(R.string.n_second, countdownSeconds--));
                }else {
                    resendTimeDownText.setText(getResources().getString(R.string.n_second, countdownSeconds--));
                }
                uiHandler.postDelayed(countdownTask,1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setContentView, so bindViews never runs and every view field and
        // uiHandler stay null for this instance.
        if(!AuthorityState.getInstant(this).authorized() ){
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_change_banded_phone);

        // Views must be bound first, because fillPhoneInfo writes into stepLabel and phoneNumText.
        bindViews();
        fillPhoneInfo();
    }

    /**
     * Resolves the layout views, routes the three step buttons to onClick, installs the
     * auto-submit watcher on the bind code, and creates uiHandler.
     */
    private void bindViews() {
        phoneNumText = findViewById(R.id.phone_num);
        verifyCodeInput = findViewById(R.id.verify_code);
        sendVerifyCodeButton = findViewById(R.id.send_verify_code);
        nextStepButton = findViewById(R.id.next_step);
        resendTimeDownText = findViewById(R.id.resend_time_down);

        stepOneGroup = findViewById(R.id.group_step_one);
        bindPhoneInput = findViewById(R.id.phone_num_bind);
        bindVerifyCodeInput = findViewById(R.id.verify_code_bind);
        getBindVerifyCodeButton = findViewById(R.id.get_bind_verify_code);
        resendTimeDownBindText = findViewById(R.id.resend_time_down_bind);
        stepTwoGroup = findViewById(R.id.group_step_two);

        loginProgress = findViewById(R.id.login_progress);

        stepLabel = findViewById(R.id.step_label);

        sendVerifyCodeButton.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);
        getBindVerifyCodeButton.setOnClickListener(this);

        bindVerifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reaching 4 characters submits the change automatically, and every later edit
                // that keeps the length at 4 or more submits again once the last submit has ended
                // (its progress is gone). With no new number, the code is cleared instead. That
                // edit re-enters here with length 0, so it does not loop.
                if (s.length() >= 4 && loginProgress.getVisibility() != View.VISIBLE){

                    if (TextUtils.isEmpty(bindPhoneInput.getText().toString())){
                        Toast.makeText(ChangeBandedPhoneActivity.this, R.string.please_input_phone_num, Toast.LENGTH_SHORT).show();
                        bindVerifyCodeInput.setText("");
                    }else {
                        submitChangeMobile();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }


        });


        uiHandler = new Handler();
    }

    private void fillPhoneInfo() {

        stepLabel.setText("(1/2)");
        // Shows the mobile stored on the cached member, which submitChangeMobile updates after a
        // successful change.
        phoneNumText.setText(AuthorityState.getInstant(this).getMember().getMobile());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // not created when the user was not signed in
        if (uiHandler != null) {
            // Drops a pending countdown tick, which would otherwise keep rescheduling itself and
            // touching this activity's views after it is destroyed; callbacks already posted by
            // network replies are not removed here.
            uiHandler.removeCallbacks(countdownTask);
        }
    }

    /**
     * Shows or hides the progress UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setProgressVisible(final boolean visible) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade starts, so the watcher's progress check takes
            // effect at once rather than after the animation.
            loginProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
            loginProgress.animate().setDuration(shortAnimTime).alpha(
                    visible ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    // Reapplies the target visibility once the fade has ended.
                    loginProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            loginProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; only the three buttons wired in bindViews reach this method.
        switch (v.getId()){
            case R.id.send_verify_code:
                requestSendVerifyCode();
                break;
            case R.id.next_step:
                // Only the length is checked here; the unbind code is not verified until
                // submitChangeMobile sends it as captchaUnbind.
                if (verifyCodeInput.getText().toString().length() != 4){
                    Toast.makeText(this, R.string.please_input_verify_code, Toast.LENGTH_SHORT).show();
                }else {
                    stepLabel.setText("(2/2)");
                    // Switching steps only swaps group visibility, so step one's input keeps its
                    // code, and a running countdown starts writing to the step-two text on its
                    // next tick.
                    stepOneGroup.setVisibility(View.GONE);
                    stepTwoGroup.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.get_bind_verify_code:
                requestBindVerifyCode();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In step two, back returns to step one with all inputs kept, instead of leaving the
        // screen.
        if (stepTwoGroup.getVisibility() == View.VISIBLE){
            stepTwoGroup.setVisibility(View.GONE);
            stepOneGroup.setVisibility(View.VISIBLE);
            stepLabel.setText("(1/2)");
        }else {
            super.onBackPressed();
        }
    }


    /**
     * 申请解绑验证码
     */
    private void requestSendVerifyCode(){

        // Blocks repeated taps while the request is in flight. Every response first queues a
        // re-enable, but on success a later post disables the button again, so it stays off until
        // the countdown reaches zero.
        sendVerifyCodeButton.setEnabled(false);

        // A new client is built for each call, with 5-second connect and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        RequestParam<Map<String, String>> param = new RequestParam<>();
        Map<String, String> body = new HashMap<>();
        body.put("smsType", "5");
        param.setBody(body);
        // The signature is computed from param after its body is set, so all body entries must be
        // in place before this call.
        param.setSign(SignUtil.signParam(param));

        // The signed param is serialized to JSON and posted with a JSON media type.
        RequestBody requestBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(param));

        Logger.d("====getUnbindVerifyCode====url======" + ServerUrls.getInstance(this).getMemberVerifyCode());

        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(this).getMemberVerifyCode())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(requestBody)
                .build();

        Logger.d("====getUnbindVerifyCode====formBody======" + JSON.toJSONString(requestBody));

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Logger.d("====getUnbindVerifyCode====onFailure======" + e.getMessage());

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        sendVerifyCodeButton.setEnabled(true);
                        Toast.makeText(ChangeBandedPhoneActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();


                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        sendVerifyCodeButton.setEnabled(true);

                    }
                });
                // The body is read on OkHttp's thread; only UI updates are posted to the main
                // thread.
                String bodyStr = response.body().string();
                Logger.d("====getUnbindVerifyCode====bodyStr======" + bodyStr);
                final RequestParam<String> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<String>>(){});
                if (result == null) {
                    // An unparseable reply reuses the failure path, which re-enables the button
                    // and shows the network-error toast.
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                // "1000" means sent. "2000" and any other code carry a server message to show.
                switch (result.getCode()){
                    case "1000":
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChangeBandedPhoneActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
                                // This post runs after the re-enable posted at the start of
                                // onResponse, so the button ends up disabled.
                                sendVerifyCodeButton.setEnabled(false);

                                countdownSeconds = 60;
                                resendTimeDownText.setText(getResources().getString(R.string.n_second, countdownSeconds));
                                // Any countdown still pending is removed first, so a new send
                                // never runs two tickers on the shared counter.
                                uiHandler.removeCallbacks(countdownTask);
                                uiHandler.postDelayed(countdownTask, 1000);
                            }
                        });
                        break;

                    case "2000":
                    default:
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Any non-"1000" code shows the server's message; the button was
                                // already re-enabled by the first post.
                                Toast.makeText(ChangeBandedPhoneActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();

                            }
                        });

                        break;
                }
            }
        });

    }


    /**
     * 申请新手机绑定验证码
     */
    private void requestBindVerifyCode(){

        final String mobile = bindPhoneInput.getText().toString();
        // Accepts any entry of at least 11 characters, with no digit check; a 10-character entry
        // is rejected before any request is made.
        if (TextUtils.isEmpty(mobile) || mobile.length() < 11 ){

            Toast.makeText(this, R.string.please_input_phone_num, Toast.LENGTH_SHORT).show();
            return;
        }
        // On a successful send, this button is only re-enabled when the countdown reaches zero. On
        // a refusal or a network failure, it is re-enabled at once.
        getBindVerifyCodeButton.setEnabled(false);

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        RequestParam<Map<String, String>> param = new RequestParam<>();
        Map<String, String> body = new HashMap<>();
        // The number captured at tap time is sent, not whatever the field holds when the reply
        // arrives.
        body.put("mobile", mobile);
        body.put("smsType", "6");
        param.setBody(body);
        param.setSign(SignUtil.signParam(param));

        RequestBody requestBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(param));

        Logger.d("====getBindVerifyCode====url======" + ServerUrls.getInstance(this).getMemberVerifyCode());

        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(this).getMemberVerifyCode())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(requestBody)
                .build();

        Logger.d("====getBindVerifyCode====formBody======" + JSON.toJSONString(requestBody));

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Logger.d("====getBindVerifyCode====onFailure======" + e.getMessage());

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        getBindVerifyCodeButton.setEnabled(true);
                        Toast.makeText(ChangeBandedPhoneActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();


                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Unlike the unbind request, nothing re-enables the button before the code is
                // checked, so after a success it stays disabled until the countdown ends.
                String bodyStr = response.body().string();
                Logger.d("====getBindVerifyCode====bodyStr======" + bodyStr);
                final RequestParam<String> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<String>>(){});
                if (result == null) {
                    // Parse failures fall into onFailure, which re-enables the bind button and
                    // reports a network error.
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                switch (result.getCode()){
                    case "1000":
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(ChangeBandedPhoneActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();

                                countdownSeconds = 60;
                                // This first "60" goes to the step-one text. From the first tick
                                // on, the countdown writes to the step-two text, since step two is
                                // showing. A countdown still running from step one is stopped
                                // first, so only one runs.
                                resendTimeDownText.setText(getResources().getString(R.string.n_second, countdownSeconds));
                                uiHandler.removeCallbacks(countdownTask);
                                uiHandler.postDelayed(countdownTask, 1000);


                            }
                        });
                        break;

                    case "2000":
                    default:
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChangeBandedPhoneActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                                // A refused send re-enables the button at once, since no countdown
                                // was started.
                                getBindVerifyCodeButton.setEnabled(true);

                            }
                        });

                        break;
                }
            }
        });
    }


    /**
     * 提交变更手机申请
     */
    private void submitChangeMobile(){
        // Shown first, so the watcher's visibility check blocks a second submit while this one is
        // in flight.
        setProgressVisible(true);

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        RequestParam<Map<String, String>> param = new RequestParam<>();
        Map<String, String> body = new HashMap<>();
        // All three values are read at submit time; the unbind code is still in step one's hidden
        // input because switching steps only hides that group.
        body.put("newMobile", bindPhoneInput.getText().toString());
        body.put("captchaUnbind", verifyCodeInput.getText().toString());
        body.put("captchaBind", bindVerifyCodeInput.getText().toString());

        param.setBody(body);
        param.setSign(SignUtil.signParam(param));

        RequestBody requestBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(param));

        Logger.d("====getChangeMobile====url======" + ServerUrls.getInstance(this).getChangeMobile());

        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(ChangeBandedPhoneActivity.this).getChangeMobile())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(requestBody)
                .build();

        Logger.d("====changeBandedPhone====formBody======" + JSON.toJSONString(requestBody));
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Logger.d("====changeBandedPhone====onFailure======" + e.getMessage());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        setProgressVisible(false);
                        Toast.makeText(ChangeBandedPhoneActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();

                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The progress is hidden on any HTTP response before the body is parsed, which
                // lets a later edit of the bind code submit again.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        setProgressVisible(false);
                    }
                });

                String bodyStr = response.body().string();
                Logger.d("====getVerifyCode====bodyStr======" + bodyStr);
                // The reply is parsed as a paged list type, but only its code and message are
                // read.
                final RequestParam<PagedResult<ParkingOrder>> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<PagedResult<ParkingOrder>>>(){});
                if (result == null) {
                    // An unparseable reply goes through onFailure, which hides the progress again
                    // and shows the network-error toast.
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                switch (result.getCode()){
                    case "1000":
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(ChangeBandedPhoneActivity.this, R.string.bind_success, Toast.LENGTH_SHORT).show();

                                // On success, the stored account and the cached member mobile both
                                // take the new number and are stored, so later screens show it
                                // without a reload, also after a restart.
                                AuthorityState state = AuthorityState.getInstant(ChangeBandedPhoneActivity.this);
                                state.setAccount(bindPhoneInput.getText().toString());
                                state.getMember().setMobile(bindPhoneInput.getText().toString());
                                // Setting the member again after the mobile change is what stores
                                // the updated object.
                                state.setMember(state.getMember());

                                // The screen closes only after the new number has been stored.
                                finish();
                            }
                        });
                        break;

                    case "2000":
                    default:
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A refused change leaves step two showing with all inputs intact,
                                // so the user can correct a field and resubmit.
                                Toast.makeText(ChangeBandedPhoneActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();

                            }
                        });

                        break;
                }
            }
        });
    }

}
