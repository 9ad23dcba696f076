/*
 * Signs a user in by phone number with either a password or a verify code, and goes straight to
 * MainActivity when AuthorityState already reports authorization. The visibility of
 * verifyCodeGroup acts as the mode flag: the toggle link flips it, and attemptLogin and
 * showProgress read it to pick the credential and layout. Login runs in an AsyncTask whose
 * doInBackground makes a blocking signed POST and stores the account, token and member on code
 * 1000; onPostExecute clears the task and opens MainActivity on success. Verify codes are
 * requested with a separate enqueued GET whose callbacks post back through the shared Handler.
 */
package com.elrivia.customservice.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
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
import com.elrivia.customservice.config.AuthorityState;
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

/**
 * A login screen that offers login via phone number with password or verify code.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText phoneField;
    private EditText passwordField;
    private EditText verifyCodeField;
    private TextView sendCodeButton;
    private TextView loginWithVerifyCodeView;
    private Group loginGroup;
    private Group verifyCodeGroup;
    private Group passwordGroup;
    private View progressView;

    /**
     * Constructed along with the activity on the main thread, so it binds to the main looper;
     * Runnables posted from the OkHttp callbacks and from doInBackground run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Keep track of the running login task so only one runs at a time.
     */
    private UserLoginTask loginTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An authorized state sends the user straight on; the return is needed because
        // setContentView and bindViews are skipped, so no view field is set.
        if (AuthorityState.getInstant(this).authorized()) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        bindViews();
        initViews();
    }

    /**
     * Views are looked up once, and the listeners set here read these fields, so bindViews must
     * run after setContentView.
     */
    private void bindViews() {
        phoneField = findViewById(R.id.phone_num);
        passwordField = findViewById(R.id.password);
        verifyCodeField = findViewById(R.id.verify_code);
        sendCodeButton = findViewById(R.id.send_verify_code);
        loginGroup = findViewById(R.id.group_login);
        verifyCodeGroup = findViewById(R.id.group_verify_code);
        progressView = findViewById(R.id.login_progress);
        loginWithVerifyCodeView = findViewById(R.id.login_with_verify_code);
        passwordGroup = findViewById(R.id.group_password);

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request so it cannot be tapped again mid-request;
                // requestVerifyCode re-enables it on an invalid phone, on failure and on any
                // parsed reply.
                sendCodeButton.setEnabled(false);
                requestVerifyCode();
            }
        });

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("==email===login=====");
                attemptLogin();
            }
        });

        findViewById(R.id.to_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, ForgetPasswordActivity.class);
                // Passes the phone text as typed, possibly empty, under the mobile_phone extra.
                intent.putExtra("mobile_phone", phoneField.getText().toString());
                startActivity(intent);
            }
        });

        loginWithVerifyCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GONE here means password mode. Each tap swaps the two groups and relabels the
                // link to offer the other mode.
                if (verifyCodeGroup.getVisibility() == View.GONE) {
                    passwordGroup.setVisibility(View.GONE);
                    verifyCodeGroup.setVisibility(View.VISIBLE);
                    loginWithVerifyCodeView.setText(R.string.login_with_password);

                } else {
                    passwordGroup.setVisibility(View.VISIBLE);
                    verifyCodeGroup.setVisibility(View.GONE);
                    loginWithVerifyCodeView.setText(R.string.login_with_verify_code);
                }
            }
        });
    }

    private void initViews() {
        passwordGroup.setVisibility(View.VISIBLE);
        verifyCodeGroup.setVisibility(View.GONE);
        // Prefills the account that a successful login stored with setAccount on code 1000.
        phoneField.setText(AuthorityState.getInstant(this).getAccount());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The login and password groups are hidden while the spinner fades in; ending it shows
            // the password group again only in password mode. Visibility is set again when each
            // animation ends, so a faded-out view finishes as GONE.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            loginGroup.setVisibility(show ? View.GONE : View.VISIBLE);
            loginGroup.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginGroup.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // While progress shows, the password group is hidden at once rather than faded with
            // the login group.
            passwordGroup.setVisibility(show || verifyCodeGroup.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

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
            // Without animation the same rules apply at once: the form and spinner swap, and the
            // password group follows the mode.
            loginGroup.setVisibility(show ? View.GONE : View.VISIBLE);
            passwordGroup.setVisibility(show || verifyCodeGroup.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (invalid phone number, missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        Logger.d("==attemptLogin===email===");
        // loginTask is non-null from execute until onLoginResult or onCancelled clears it, so taps
        // during a running login do nothing.
        if (loginTask != null) {
            return;
        }

        // Store values at the time of the login attempt.
        String phone = phoneField.getText().toString();
        String password = passwordField.getText().toString();
        String verifyCode = verifyCodeField.getText().toString();

        Logger.d("==email===" + phone);
        boolean cancel = false;
        View focusView = null;

        // The credential checked depends on the mode: password mode needs a password, and
        // verify-code mode needs a code.
        if (verifyCodeGroup.getVisibility() == View.GONE) {
            // Check that a password was entered.
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, R.string.please_input_password, Toast.LENGTH_SHORT).show();
                focusView = passwordField;
                cancel = true;
            }
        } else {
            // Check that a verify code was entered.
            if (TextUtils.isEmpty(verifyCode)) {
                Toast.makeText(this, R.string.please_input_verify_code, Toast.LENGTH_SHORT).show();
                focusView = verifyCodeField;
                cancel = true;
            }
        }

        // The phone check runs last and overwrites focusView, so when both checks fail both toasts
        // are queued and the phone field gets focus. Only the length is checked: a 10-character
        // entry is rejected, while any entry of 11 or more characters passes.
        if (TextUtils.isEmpty(phone) || phone.length() < 11) {
            Toast.makeText(this, R.string.please_input_phone_num, Toast.LENGTH_SHORT).show();
            focusView = phoneField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            // The credential the mode does not use is passed as null; UserLoginTask later picks
            // the password path by whether verifyCode is empty.
            if (verifyCodeGroup.getVisibility() == View.GONE) {
                loginTask = new UserLoginTask(phone, password, null);
            } else {
                loginTask = new UserLoginTask(phone, null, verifyCode);
            }
            loginTask.execute((Void) null);
        }
    }

    private void requestVerifyCode() {
        String phoneNum = phoneField.getText().toString();

        // Same phone rule as attemptLogin; the button is re-enabled here because the click handler
        // disabled it.
        if (TextUtils.isEmpty(phoneNum) || phoneNum.length() < 11) {
            Toast.makeText(this, R.string.please_input_phone_num, Toast.LENGTH_SHORT).show();
            sendCodeButton.setEnabled(true);
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        // The phone number is appended to the query string as entered.
        String url = ServerUrls.getInstance(LoginActivity.this).getLoginVerifyCode() + "?mobile=" + phoneNum;
        Logger.d("getVerifyCode=====url=========" + url);
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        // Both callbacks run on OkHttp worker threads, so their UI work is handed to handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("getVerifyCode=====onFailure=========" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        sendCodeButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read as a string on the callback thread before it is parsed.
                String responseStr = response.body().string();
                Logger.d("getVerifyCode=====onResponse======responseStr===" + responseStr);
                final RequestParam<String> result = BusinessUtil.parseReply(responseStr, new TypeReference<RequestParam<String>>(){});
                if (result == null) {
                    onFailure(call, new IOException("not a reply: " + responseStr));
                    return;
                }
                // Any parsed response shows the server message and re-enables the button, whatever
                // its code. A body that is no reply is handled as a failure.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                        sendCodeButton.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String phone;
        private final String password;
        private final String verifyCode;
        /**
         * Stays false unless the reply code is 1000; it is returned as the task result.
         */
        private boolean success = false;

        /**
         * attemptLogin passes exactly one of password and verifyCode as non-null, depending on the
         * mode.
         */
        UserLoginTask(String phone, String password, String verifyCode) {
            this.phone = phone;
            this.password = password;
            this.verifyCode = verifyCode;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();

            // The timestamp, note and body are all set before the sign, so SignUtil.signParam
            // receives the complete request.
            RequestParam requestParam = new RequestParam();
            String note = SignUtil.generateNote();
            requestParam.setTimestamp(String.valueOf(System.currentTimeMillis()));

            Map<String, String> map = new HashMap<>();
            map.put("mobile", phone);
            // An empty verifyCode (null in password mode) sends loginPsw and selects the
            // getLoginPw URL; otherwise captcha and getLogin are used. loginChannel is "2" in both
            // modes.
            if (TextUtils.isEmpty(verifyCode)) {
                map.put("loginPsw", password);
            } else {
                map.put("captcha", verifyCode);
            }
            map.put("loginChannel", "2");

            requestParam.setBody(map);
            requestParam.setNote(note);
            requestParam.setSign(SignUtil.signParam(requestParam));

            // The JSON text of requestParam produced by fastjson is the POST body, sent as UTF-8
            // JSON.
            RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(requestParam));
            Request request = new Request.Builder()
                    .url(TextUtils.isEmpty(verifyCode) ? ServerUrls.getInstance(LoginActivity.this).getLoginPw() : ServerUrls.getInstance(LoginActivity.this).getLogin())
                    .addHeader("User-Agent", "android")
                    .post(formBody)
                    .build();
            Logger.d("====login====formBody======" + JSON.toJSONString(formBody));
            Call call = client.newCall(request);
            try {

                // Blocks until a reply arrives or the 5-second connect or read timeout ends it;
                // the timeout throws IOException into the catch below.
                Response response = call.execute();

                Logger.d("====login====response.code()======" + response.code());

                // HTTP 200 calls removeDisabledHost on ServerUrls. Any other status closes the
                // response, moves ServerUrls to its next host with exchangeNextHost and shows a
                // network error, leaving success false.
                if (response.code() == 200) {
                    ServerUrls.getInstance(LoginActivity.this).removeDisabledHost();
                    String bodyStr = response.body().string();
                    Logger.d("====login====bodyStr======" + bodyStr);
                    final RequestParam<LoginResult> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<LoginResult>>(){});
                    // An unparseable body is thrown as IOException so the catch below reports it
                    // as a network error.
                    if (result == null) {
                        throw new IOException("not a reply: " + bodyStr);
                    }
                    // Code 2000 shows the server message. Codes other than 1000 and 2000 leave the
                    // switch with no toast, and the form returns through onPostExecute.
                    switch (result.getCode()) {
                        case "2000":
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        case "1000":
                            // The account, token and member are stored before success is set, so
                            // they are already in AuthorityState when onPostExecute starts
                            // MainActivity.
                            AuthorityState.getInstant(LoginActivity.this).setAccount(phone);
                            LoginResult loginJson = result.getBody();
                            Logger.d("===UserLoginTask==onSuccess====result.getBody()=" + result.getBody());
                            Logger.d("===UserLoginTask==onSuccess====loginJson=" + loginJson);
                            AuthorityState.getInstant(LoginActivity.this).setToken(loginJson.getToken());
                            AuthorityState.getInstant(LoginActivity.this).setMember(loginJson.getMember());
                            success = true;
                            break;
                    }
                } else {
                    response.close();
                    ServerUrls.getInstance(LoginActivity.this).exchangeNextHost();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // HTTP errors, code 2000, other codes and exceptions all arrive here with success
            // still false.
            return success;
        }

        @Override
        protected void onPostExecute(Boolean loggedIn) {
            // onPostExecute runs on the main thread, so onLoginResult may touch views directly.
            onLoginResult(loggedIn);
        }

        protected void onLoginResult(Boolean loggedIn) {
            // Clearing the task first lets attemptLogin start a new login after a failure.
            loginTask = null;
            showProgress(false);
            if (loggedIn) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, MainActivity.class);
                // The flag is set on the intent and this activity finishes, so Back does not
                // return to the login form.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            // Works like onLoginResult without navigation: the guard is cleared and the form
            // restored.
            loginTask = null;
            showProgress(false);
        }
    }
}
