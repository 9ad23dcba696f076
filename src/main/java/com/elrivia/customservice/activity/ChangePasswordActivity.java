/*
 * Lets a signed-in user change their password. onCreate binds the three fields and the confirm
 * button, attemptChangePassword checks the input on the UI thread, and UserLoginTask posts a
 * signed JSON request from a background thread. The loginTask field is the shared guard: it is set
 * when a request starts and cleared in onChangeFinished or onCancelled, so a second tap cannot
 * start another request while one runs. showProgress swaps the form group and the spinner around
 * the request. Toasts raised off the UI thread go through the handler, and a successful change
 * finishes the activity.
 */
package com.elrivia.customservice.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ChangePasswordActivity extends AppCompatActivity {

    // UI references.
    private EditText oldPasswordView, newPasswordView, repeatPasswordView;
    private View progressView;
    private Group loginGroup;
    /**
     * Created with the activity, so it is tied to the main thread; runnables posted from the
     * background task show their toasts on the UI thread.
     */
    private final Handler handler = new Handler();

    // Running change-password task, or null when idle.
    private UserLoginTask loginTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        oldPasswordView = (EditText)findViewById(R.id.old_password);
        newPasswordView = (EditText)findViewById(R.id.password);
        repeatPasswordView = (EditText)findViewById(R.id.repeat_password);

        // The group lets showProgress hide or show the whole form as one unit instead of view by
        // view.
        loginGroup = (Group)findViewById(R.id.group_login);
        progressView = findViewById(R.id.login_progress);

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("==email===login=====");
                attemptChangePassword();
            }
        });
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
            // Visibility is set both before the fade and again in onAnimationEnd. With show true,
            // the form goes GONE at once while fading toward alpha 0, and the spinner becomes
            // VISIBLE while fading from its current alpha to 1.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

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
     * Attempts to change the password with the values entered in the form.
     * If there are form errors (missing fields, mismatching new passwords),
     * the errors are presented and no request is made.
     */
    private void attemptChangePassword() {
        Logger.d("==attemptLogin===email===");

        // Taps on confirm are ignored while a request runs; loginTask stays non-null until
        // onChangeFinished or onCancelled clears it.
        if (loginTask != null) {
            return;
        }

        // Store values at the time of the attempt.
        String oldPassword = oldPasswordView.getText().toString();
        String password = newPasswordView.getText().toString();
        String rePassword = repeatPasswordView.getText().toString();


        Logger.d("==email===");

        boolean cancel = false;
        View focusView = null;

        // Check that every field was filled in.

        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.please_input_new_password, Toast.LENGTH_SHORT).show();
            cancel = true;
            focusView = newPasswordView;
        }

        if (TextUtils.isEmpty(rePassword)) {
            Toast.makeText(this, R.string.please_input_new_password_again, Toast.LENGTH_SHORT).show();
            cancel = true;
            focusView = repeatPasswordView;
        }

        if (TextUtils.isEmpty(oldPassword)) {
            Toast.makeText(this, R.string.please_input_password, Toast.LENGTH_SHORT).show();
            cancel = true;
            focusView = oldPasswordView;
        }

        if (cancel) {
            // There was an error; don't send the request and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The mismatch check only happens once all three fields are filled. It returns before
            // showProgress, so loginTask stays null and the form stays usable for another try.
            if (!password.equals(rePassword)) {
                Toast.makeText(this, R.string.twice_input_not_same, Toast.LENGTH_SHORT).show();
                repeatPasswordView.requestFocus();
                return;
            }
            // Show a progress spinner, and kick off a background task to
            // send the change-password request.
            showProgress(true);
            // The task keeps the old and new password read above, so edits made after this tap
            // don't change the request.
            loginTask = new UserLoginTask(oldPassword, password);
            loginTask.execute((Void) null);
        }
    }


    /**
     * Asynchronous task that sends the change-password request.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String oldPassword;
        private final String newPassword;
        /**
         * Set only on a 1000 reply and returned by sendChangeRequest, so every other path,
         * including exceptions, yields false.
         */
        private boolean succeeded = false;

        UserLoginTask(String oldPassword, String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread, which the blocking call.execute() inside
            // sendChangeRequest requires.
            return sendChangeRequest(params);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // onPostExecute runs on the UI thread, so onChangeFinished may touch views and toasts
            // directly.
            onChangeFinished(success);
        }

        @Override
        protected void onCancelled() {
            // Clearing loginTask here as well as on finish keeps attemptChangePassword from
            // staying blocked after a cancel.
            loginTask = null;
            showProgress(false);
        }

        protected Boolean sendChangeRequest(Void... params){

            // A new client is built per request, with 5-second connect and read timeouts. A
            // timeout surfaces as an IOException in the catch below.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS).build();

            RequestParam<Map<String, String>> requestParam = new RequestParam<>();
            String note = SignUtil.generateNote();
            String timestamp = String.valueOf(System.currentTimeMillis());
            Map<String, String> bodyMap = new HashMap<>();

            bodyMap.put("oldPassword",oldPassword);
            bodyMap.put("newPassword",newPassword);
            requestParam.setTimestamp(timestamp);
            requestParam.setBody(bodyMap);
            requestParam.setNote(note);
            // The sign is computed once timestamp, body and note are in place, and it is stored
            // last. Any field set after this line would be set after the sign was computed.
            String sign = SignUtil.signParam(requestParam);
            requestParam.setSign(sign);

            RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(requestParam));
            // The request carries the token from AuthorityState as its Authorization header
            // alongside the User-Agent header.
            Request request = new Request.Builder()
                    .url(ServerUrls.getInstance(ChangePasswordActivity.this).getChangePassword())
                    .addHeader("User-Agent", "android")
                    .addHeader("Authorization", AuthorityState.getInstant(ChangePasswordActivity.this).getToken())
                    .post(formBody)
                    .build();
            Logger.d("====changePassword====formBody======" + JSON.toJSONString(formBody));
            Call call = httpClient.newCall(request);
            try {
                Response response = call.execute();
                Logger.d("====changePassword====response.code()======" + response.code());
                // Only status 200 reads and parses the body. Any other status closes the response
                // and posts the network-error toast, returning false.
                if(response.code() == 200){
                    String responseStr = response.body().string();
                    Logger.d("====changePassword====bodyStr======" + responseStr);

                    // parseReply returns null when the body is not a reply. Throwing an
                    // IOException sends that case into the same catch and toast as a connection
                    // failure.
                    RequestParam<LoginResult> result = BusinessUtil.parseReply(responseStr, new TypeReference<RequestParam<LoginResult>>(){});
                    if (result == null) {
                        throw new IOException("not a reply: " + responseStr);
                    }
                    // "1000" marks success. "2000" and any other code show the server's message and
                    // return false.
                    switch (result.getCode()){
                        case "1000":
                            Logger.d("===changePassword==onSuccess====result.getBody()=" + result.getBody());
                            succeeded = true;
                            break;
                        case "2000":
                        default:
                            // Toasts need the UI thread, so the server's msg is posted through the
                            // handler, and succeeded stays false.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ChangePasswordActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                    }

                } else {
                    response.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChangePasswordActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (IOException e) {
                // Connection and read timeouts, failures while reading the body and a body that is
                // no reply all end here and show the network-error toast.
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChangePasswordActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return this.succeeded;
        }

        /**
         * Runs on the UI thread. It resets the guard and hides the spinner first, so a false
         * result leaves the form ready for another attempt.
         */
        protected void onChangeFinished(final Boolean success) {
            loginTask = null;
            showProgress(false);

            if (success) {
                Toast.makeText(ChangePasswordActivity.this, R.string.change_success, Toast.LENGTH_SHORT).show();
                ChangePasswordActivity.this.finish();
            }
        }
    }
}
