/*
 * Resets a forgotten password from a phone number, a verification code fetched from the server and
 * a new password. The send-code button disables itself and runs requestVerifyCode, an asynchronous
 * GET whose outcomes re-enable the button. The confirm button runs attemptSetPassword, which
 * validates the form and starts UserLoginTask to post a signed JSON request on a background
 * thread. loginTask guards against concurrent resets and is cleared by onResetFinished or
 * onCancelled. Background callbacks post their toasts through the handler, and a phone number
 * passed as the mobile_phone extra prefills the phone field.
 */
package com.elrivia.customservice.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.LoginResult;
import com.elrivia.customservice.datamodel.jsonmodel.RequestParam;
import com.elrivia.customservice.utils.BusinessUtil;
import com.elrivia.customservice.utils.SignUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ForgetPasswordActivity extends AppCompatActivity {

    // UI references.
    private EditText phoneView, newPasswordView, verifyCodeView;
    private View progressView;
    private Group loginGroup;
    /**
     * Created with the activity on the main thread, so runnables posted from OkHttp callbacks and
     * the background task run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Disabled while a code request is in flight. It is re-enabled on input rejection, on a failed
     * call and once a reply's msg has been shown.
     */
    private TextView sendCodeButton;

    // Running reset-password task, or null when idle.
    private UserLoginTask loginTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        phoneView = (EditText)findViewById(R.id.phone_num);
        newPasswordView = (EditText)findViewById(R.id.password);
        verifyCodeView = (EditText)findViewById(R.id.verify_code);
        sendCodeButton = (TextView)findViewById(R.id.send_verify_code);

        loginGroup = (Group)findViewById(R.id.group_login);
        progressView = findViewById(R.id.login_progress);

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button before the request keeps repeated taps from sending several
                // code requests while one is pending.
                sendCodeButton.setEnabled(false);
                requestVerifyCode();
            }
        });

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("==email===login=====");
                attemptSetPassword();
            }
        });

        // Prefills the phone from the launching intent; a missing or empty extra leaves the field
        // as it is.
        String mobileNum = getIntent().getStringExtra("mobile_phone");
        if(!TextUtils.isEmpty(mobileNum))
            phoneView.setText(mobileNum);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Shows the progress UI and hides the form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and again in onAnimationEnd. With show true, the
            // form goes GONE at once and the spinner becomes VISIBLE, fading toward alpha 1.
            loginGroup.setVisibility(show ? View.GONE : View.VISIBLE);
            loginGroup.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginGroup.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            loginGroup.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Attempts to set a new password with the values entered in the form.
     * If there are form errors (invalid password, missing fields, etc.), the
     * errors are presented and no request is made.
     */
    private void attemptSetPassword() {
        Logger.d("==attemptLogin===email===");

        // Taps on confirm are ignored while a reset runs; loginTask stays non-null until
        // onResetFinished or onCancelled clears it.
        if (loginTask != null) {
            return;
        }

        // Store values at the time of the attempt.
        String phone = phoneView.getText().toString();
        String password = newPasswordView.getText().toString();
        String verifyCode = verifyCodeView.getText().toString();


        Logger.d("==email===" + phone);

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (!BusinessUtil.isPasswordValid(password)) {
            Toast.makeText(this, R.string.error_invalid_password, Toast.LENGTH_SHORT).show();
            cancel = true;
            focusView = newPasswordView;
        }

        // Check that a verification code was entered.
        if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, R.string.please_input_verify_code, Toast.LENGTH_SHORT).show();
            cancel = true;
            focusView = verifyCodeView;
        }

        // Check for a valid phone number.
        if (TextUtils.isEmpty(phone) || phone.length() < 11) {
            Toast.makeText(this, R.string.please_input_phone_num, Toast.LENGTH_SHORT).show();
            cancel = true;
            focusView = phoneView;
        }

        if (cancel) {
            // There was an error; don't send the request and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // send the reset-password request.
            showProgress(true);
            // The arguments go in the order phone, password, code to match the constructor, not
            // the order the fields were validated in.
            loginTask = new UserLoginTask(phone, password, verifyCode);
            loginTask.execute((Void) null);
        }
    }


    /**
     * Runs on the UI thread. It repeats attemptSetPassword's phone rule, so no request is sent for
     * a number under 11 characters, and it re-enables the button before returning.
     */
    private void requestVerifyCode(){
        String phone = phoneView.getText().toString();
        if(TextUtils.isEmpty(phone)||phone.length()<11) {
            Toast.makeText(ForgetPasswordActivity.this, R.string.please_input_phone_num, Toast.LENGTH_SHORT).show();
            sendCodeButton.setEnabled(true);
            return;
        }

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS).build();
        // The phone is URL-encoded into the mobile query parameter, so characters such as '+' or
        // spaces cannot break the query string.
        String url = ServerUrls.getInstance(this).getForgetPasswordVerifyCode() + "?mobile="+Uri.encode(phone);
        Logger.d("getVerifyCode=====url=========" + url);
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Call call = httpClient.newCall(request);
        // enqueue runs the call on OkHttp's own threads, so both callbacks post their UI work
        // through the handler instead of touching views directly.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("getVerifyCode=====onFailure=========" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ForgetPasswordActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        sendCodeButton.setEnabled(true);
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The status code is not checked here. Any HTTP response body that is a reply is
                // parsed, and its msg is shown to the user; any other body is a failure.
                String responseStr = response.body().string();
                Logger.d("getVerifyCode=====onResponse======responseStr===" + responseStr);
                RequestParam<String> result = BusinessUtil.parseReply(responseStr, new TypeReference<RequestParam<String>>(){});
                if (result == null) {
                    // Calling onFailure gives a body that is not a reply the same network-error
                    // toast and button re-enable as a failed connection.
                    onFailure(call, new IOException("not a reply: " + responseStr));
                    return;
                }
                // The reply code is not read here, so success and refusal alike just show the
                // server's msg and re-enable the button.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ForgetPasswordActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                        sendCodeButton.setEnabled(true);
                    }
                });
            }
        });
    }


    /**
     * Asynchronous task that sends the reset-password request.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String newPassword;
        private final String phone;
        private final String captcha;
        /**
         * Set only on a 1000 reply and returned by sendResetRequest, so every other path yields
         * false.
         */
        private boolean succeeded = false;


        UserLoginTask(String phone, String newPassword, String captcha) {
            this.phone = phone;
            this.newPassword = newPassword;
            this.captcha = captcha;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread, which the blocking call.execute() inside
            // sendResetRequest requires.
            return sendResetRequest(params);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onResetFinished(success);
        }

        @Override
        protected void onCancelled() {
            // Clearing loginTask here as well as on finish keeps attemptSetPassword from staying
            // blocked after a cancel.
            loginTask = null;
            showProgress(false);
        }

        protected Boolean sendResetRequest(Void... params){

            // A new client is built per request, with 5-second connect and read timeouts that
            // surface as IOException in the catch below.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS).build();

            RequestParam<Map<String, String>> requestParam = new RequestParam<>();
            String note = SignUtil.generateNote();
            String timestamp = String.valueOf(System.currentTimeMillis());
            Map<String, String> bodyMap = new HashMap<>();

            bodyMap.put("mobile", phone);
            bodyMap.put("newPassword",newPassword);
            bodyMap.put("captcha", captcha);
            requestParam.setTimestamp(timestamp);
            requestParam.setBody(bodyMap);
            requestParam.setNote(note);
            // The sign is computed once timestamp, body and note are set, and it is stored last; a
            // field set after this line would be set after the sign was computed.
            String sign = SignUtil.signParam(requestParam);
            requestParam.setSign(sign);

            RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(requestParam));
            // Unlike the change-password request, no Authorization header is added; only
            // User-Agent is set.
            Request request = new Request.Builder()
                    .url(ServerUrls.getInstance(ForgetPasswordActivity.this).getForgetPassword())
                    .addHeader("User-Agent", "android")
                    .post(formBody)
                    .build();
            Call call = httpClient.newCall(request);
            try {
                Response response = call.execute();
                Logger.d("====forgetPassword====response.code()======" + response.code());
                // Only status 200 reads and parses the body. Any other status closes the response
                // and posts the network-error toast.
                if(response.code() == 200){
                    String responseStr = response.body().string();
                    Logger.d("====forgetPassword====bodyStr======" + responseStr);

                    // parseReply returns null when the body is not a reply. Throwing IOException
                    // sends that case into the catch below, which shows the network-error toast.
                    final RequestParam<LoginResult> result = BusinessUtil.parseReply(responseStr, new TypeReference<RequestParam<LoginResult>>(){});
                    if (result == null) {
                        throw new IOException("not a reply: " + responseStr);
                    }
                    // A 1000 code sets succeeded. A 2000 code posts the server's msg to the UI
                    // thread, and the task returns false.
                    switch (result.getCode()){
                        case "1000":
                            Logger.d("===UserLoginTask==onSuccess====result.getBody()=" + result.getBody());
                            succeeded = true;
                            break;
                        case "2000":
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ForgetPasswordActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                    }

                } else {
                    response.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ForgetPasswordActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (IOException e) {
                // Timeouts, body read failures and a body that is no reply all end here with the
                // network-error toast.
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ForgetPasswordActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return this.succeeded;
        }

        /**
         * Runs on the UI thread after doInBackground. Clearing loginTask and hiding the spinner
         * first lets the user retry after a false result.
         */
        protected void onResetFinished(final Boolean success) {
            loginTask = null;
            showProgress(false);

            // Both checks test the same value, so on success the toast is shown and then the
            // activity finishes; on false neither happens.
            if(success){
                Toast.makeText(ForgetPasswordActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
            }
            if (success) {
                ForgetPasswordActivity.this.finish();
            }
        }
    }
}
