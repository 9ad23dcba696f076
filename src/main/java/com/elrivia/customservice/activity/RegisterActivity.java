/*
 * Runs sign-up as two server calls. The send-code button disables itself and calls
 * requestVerifyCode, which checks the phone and GETs the code endpoint with the number as the
 * mobile query parameter. attemptRegister checks the form, then POSTs a signed JSON RequestParam
 * with mobile, captcha and loginPsw, and shows a progress view until the reply. Callbacks post to
 * the main-thread handler before touching views, and reply code "1000" finishes the activity.
 */
package com.elrivia.customservice.activity;

import android.net.Uri;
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

/**
 * Registers a new account with a phone number, an SMS code and a password, then returns to the
 * login screen.
 */
public class RegisterActivity extends AppCompatActivity {

    private EditText phoneView, passwordView, verifyCodeView;
    private TextView sendCodeButton;
    private Group formGroup;
    private View progressView;

    /**
     * Created on the main thread, so runnables posted from OkHttp callbacks run where views may be
     * changed.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        phoneView = findViewById(R.id.phone_num);
        passwordView = findViewById(R.id.password);
        verifyCodeView = findViewById(R.id.verify_code);
        sendCodeButton = findViewById(R.id.send_verify_code);
        formGroup = findViewById(R.id.group_login);
        progressView = findViewById(R.id.login_progress);

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first stops a double tap from sending two code requests. Every exit of
                // requestVerifyCode turns the button back on: bad phone, failure, unparsable reply
                // and answered reply.
                sendCodeButton.setEnabled(false);
                requestVerifyCode();
            }
        });
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });
    }

    /**
     * Exactly one of the two is visible at a time; the Group switches all of its referenced form
     * views together.
     */
    private void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        formGroup.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void requestVerifyCode() {
        String phone = phoneView.getText().toString();
        if (!BusinessUtil.isPhoneNumberValid(phone)) {
            Toast.makeText(this, R.string.please_input_phone_num, Toast.LENGTH_SHORT).show();
            // Re-enabled here because the click handler disabled the button before calling this
            // method.
            sendCodeButton.setEnabled(true);
            return;
        }
        // A new client is made per request, with 5-second connect and read timeouts; a server
        // slower than that ends in onFailure.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        // Uri.encode percent-escapes the number, so characters such as a plus sign or a space
        // cannot break the query string.
        String url = ServerUrls.getInstance(this).getRegisterVerifyCode() + "?mobile=" + Uri.encode(phone);
        Logger.d("getRegisterVerifyCode=====url=========" + url);
        client.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RegisterActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        sendCodeButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Whatever the code, the server's msg is shown, so success and refusal look alike
                // here and the user reads the message itself.
                final RequestParam<String> result = BusinessUtil.parseReply(response.body().string(), new TypeReference<RequestParam<String>>(){});
                if (result == null) {
                    // An unparsable reply goes through onFailure, so the network-error toast shows
                    // and the button is re-enabled.
                    onFailure(call, new IOException("not a reply"));
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RegisterActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                        sendCodeButton.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Checks the password, the code and the phone, in that order of toasts; the first field in
     * error takes focus and nothing is sent.
     */
    private void attemptRegister() {
        String phone = phoneView.getText().toString();
        String password = passwordView.getText().toString();
        String verifyCode = verifyCodeView.getText().toString();
        // Each failing check shows its own toast and overwrites focusView, so the last failing
        // check in code order takes focus. For example, an empty code plus a bad password gives
        // two toasts, and focus lands on the code field.
        View focusView = null;
        if (!BusinessUtil.isPasswordValid(password)) {
            Toast.makeText(this, R.string.error_invalid_password, Toast.LENGTH_SHORT).show();
            focusView = passwordView;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, R.string.please_input_verify_code, Toast.LENGTH_SHORT).show();
            focusView = verifyCodeView;
        }
        if (!BusinessUtil.isPhoneNumberValid(phone)) {
            Toast.makeText(this, R.string.please_input_phone_num, Toast.LENGTH_SHORT).show();
            focusView = phoneView;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }
        // From here the form stays hidden until a callback calls showProgress(false).
        showProgress(true);

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        RequestParam<Map<String, String>> requestParam = new RequestParam<>();
        requestParam.setTimestamp(String.valueOf(System.currentTimeMillis()));
        Map<String, String> body = new HashMap<>();
        body.put("mobile", phone);
        body.put("captcha", verifyCode);
        body.put("loginPsw", password);
        requestParam.setBody(body);
        // Note and sign are set last, so signParam receives the param with timestamp and body
        // already filled in.
        requestParam.setNote(SignUtil.generateNote());
        requestParam.setSign(SignUtil.signParam(requestParam));
        // The whole envelope is serialized by fastjson and sent as a UTF-8 JSON body; no
        // Authorization header is added, unlike the signed-in calls.
        RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(requestParam));
        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(this).getRegister())
                .addHeader("User-Agent", "android")
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        Toast.makeText(RegisterActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyStr = response.body().string();
                Logger.d("====register====bodyStr======" + bodyStr);
                final RequestParam<String> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<String>>(){});
                if (result == null) {
                    // Routed through onFailure, so the progress view is hidden again and the
                    // network-error toast shows.
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        // On "1000" the activity finishes and the user returns to the previous
                        // screen. Any other code shows the form again with the server's msg, so
                        // the user can correct it.
                        if ("1000".equals(result.getCode())) {
                            Toast.makeText(RegisterActivity.this, R.string.register_success, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(RegisterActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
