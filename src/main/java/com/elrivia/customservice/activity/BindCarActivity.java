/*
 * Screen where a signed-in user binds a vehicle. The plate is typed on a custom KeyboardView into
 * the plateNo buffer that the PlateSplitListAdapter displays, and a plate colour is picked from a
 * spinner. Confirming opens a dialog that asks the server for an SMS code, and typing four
 * characters of that code calls bindCar, which posts plate, colour and code. Both requests run on
 * OkHttp worker threads and hand every UI change back to the main thread through handler. The
 * keyboard layout follows the plate length: province first, then city letter, then the remaining
 * characters.
 */
package com.elrivia.customservice.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.adapter.PlateSplitListAdapter;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.PlateNo;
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

public class BindCarActivity extends AppCompatActivity implements PlateSplitListAdapter.OnSelectedChangeListener {
    /**
     * The buffer is passed to the adapter, whose append and delete are the only edits in this
     * class. updateKeyboard reads its length right after those calls, so it relies on the adapter
     * changing this same buffer. The capacity of 8 is only a hint, and nothing in this class caps
     * the length.
     */
    private StringBuffer plateNo = new StringBuffer(8);
    private RecyclerView plateNumsView;
    private PlateSplitListAdapter plateNumsAdapter;
    private KeyboardView plateKeyboard;
    private TextView confirmButton;
    private Keyboard zoneKeyboard; // 省份简称键盘
    private Keyboard cityLetterKeyboard; // 城市字母键盘
    private Keyboard plateNoKeyboard; // 车牌小键盘
    private Spinner plateColorSpinner;
    private String[] plateColors;  // 车牌颜色选项
    /**
     * This stays null until the spinner reports a selection; if bindCar runs before that, null is
     * sent as the colour.
     */
    private String plateColorCode; // 车牌颜色代码，为选项位置+1
    /**
     * Set from the first four characters typed in the dialog, immediately before bindCar reads it.
     */
    private String captcha;//验证码

    private View loginProgress;

    private Handler handler;

    /**
     * Maps each key's primary code to its label across all three keyboards, so onKey can append
     * the right label whichever layout is showing. A code used on more than one layout keeps the
     * label of the keyboard loaded last.
     */
    private Map<Integer, CharSequence> keyLabels = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_car);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // initViews must run first because initData uses plateColorSpinner, which initViews looks
        // up.
        initViews();
        initData();
    }

    private void initViews() {
        plateKeyboard = findViewById(R.id.plate_keyboard);
        plateNumsView = findViewById(R.id.plate_nums);
        confirmButton = findViewById(R.id.confirm_bind);
        loginProgress = findViewById(R.id.login_progress);
        plateColorSpinner = findViewById(R.id.spinner_plate_no_color);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        plateNumsView.setLayoutManager(linearLayoutManager);

        plateNumsAdapter = new PlateSplitListAdapter(plateNo, this);
        plateNumsView.setAdapter(plateNumsAdapter);

        linearLayoutManager = new LinearLayoutManager(this);

        // Create the Keyboard objects
        zoneKeyboard = new Keyboard(this, R.xml.plate_no_keyboard_zone);
        cityLetterKeyboard = new Keyboard(this, R.xml.plate_no_keyboard_city_letter);
        plateNoKeyboard = new Keyboard(this, R.xml.plate_no_keyboard_plate_no);

        // codes[0] is the primary code that onKey later receives, which makes it the lookup key.
        for (Keyboard.Key key : zoneKeyboard.getKeys()) {
            keyLabels.put(key.codes[0], key.label);
        }
        for (Keyboard.Key key : cityLetterKeyboard.getKeys()) {
            keyLabels.put(key.codes[0], key.label);
        }
        for (Keyboard.Key key : plateNoKeyboard.getKeys()) {
            keyLabels.put(key.codes[0], key.label);
        }
        // 显示默认软件盘
        plateKeyboard.setKeyboard(zoneKeyboard);
        plateKeyboard.setPreviewEnabled(false);//禁止弹出小气泡提示
        // 设置键盘监听
        plateKeyboard.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {

            @Override
            public void onPress(int primaryCode) {
                Logger.d("onPress====" + primaryCode);
            }

            @Override
            public void onRelease(int primaryCode) {
                Logger.d("onRelease====" + primaryCode);
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                Logger.d("You just pressed 1 button====" + primaryCode + "  keyCodes " + JSON.toJSONString(keyCodes));
                // -1 and -2 are handled as backspace and cancel. Any other code is looked up in
                // keyLabels, and a code missing there passes null to append.
                if (primaryCode == -1) {// 回退
                    plateNumsAdapter.delete();
                } else if (primaryCode == -2) {// 取消
                    hideKeyboard();
                } else {
                    plateNumsAdapter.append(keyLabels.get(primaryCode));
                }
                // Runs after every key, including cancel. Deleting back to one or zero characters
                // therefore returns to the city-letter or province layout.
                updateKeyboard();
            }

            @Override
            public void onText(CharSequence text) {
                Logger.d("onText==CharSequence==" + text);
            }

            @Override
            public void swipeLeft() {
                Logger.d("swipeLeft====");
            }

            @Override
            public void swipeRight() {
                Logger.d("swipeRight====");
            }

            @Override
            public void swipeDown() {
                Logger.d("swipeDown====");
            }

            @Override
            public void swipeUp() {
                Logger.d("swipeUp====");
            }
        });
        // 返回键时隐藏键盘
        plateKeyboard.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes back only while the keyboard view receives the key event; onBackPressed
                // covers the activity-level case.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hideKeyboard();
                    return true;
                } else {
                    return false;
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty plate is rejected; the code dialog opens for any non-empty length.
                if (plateNo.length() > 0) {
                    hideKeyboard();
                    showGetVerifyCodeDialog();
                } else {
                    Toast.makeText(BindCarActivity.this, R.string.please_input_plate_no, Toast.LENGTH_SHORT).show();
                }
            }
        });
        plateColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                plateColorCode = String.valueOf(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Created on the main thread inside onCreate, so every runnable that the network callbacks
        // post here runs on the UI thread.
        handler = new Handler();
    }

    private void initData() {
        plateColors = getResources().getStringArray(R.array.plate_no_colors);
        // Selecting index 0 leads the spinner to report position 0 once it does, which sets
        // plateColorCode to "1".
        plateColorSpinner.setSelection(0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The first back press closes the plate keyboard, and a second one leaves the screen.
        if (isKeyboardShow()) {
            hideKeyboard();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSelectedNumberChange(View view, int position) {
        // Any tap on a plate cell reopens the keyboard. The position is not passed on, so editing
        // still goes only through append and delete.
        openKeyboard(view);
    }

    /**
     * Must be called on the main thread because it calls showProgress directly. It reads plateNo,
     * plateColorCode and captcha as they are at call time, so the dialog sets captcha before
     * calling it.
     */
    private void bindCar() {
        PlateNo plateNumber = new PlateNo();
        plateNumber.setPlateNo(plateNo.toString());
        showProgress(true);
        // A new client is built for each call, with 5-second connect and read timeouts; a server
        // that is slower than that ends in onFailure.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
        RequestParam<Map> requestParam = new RequestParam<>();
        Map<String, String> data = new HashMap<>();
        data.put("carLicenseNum", plateNo.toString());
        data.put("carLicenseColor", plateColorCode);
        data.put("captcha", captcha);//验证码
        requestParam.setBody(data);
        // The signature is computed from requestParam once the body is in place, so these two
        // calls must stay in this order.
        requestParam.setSign(SignUtil.signParam(requestParam));
        // The payload is the JSON text of the whole RequestParam, sent with a JSON media type
        // rather than as form fields.
        RequestBody formBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(requestParam));
        Logger.d("====bindCar====url======" + ServerUrls.getInstance(this).getBindCar());
        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(this).getBindCar())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody)
                .build();
        Logger.d("====bindCar====formBody======" + JSON.toJSONString(formBody));
        // Callbacks arrive on an OkHttp thread, so every view change below is wrapped in
        // handler.post.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====bindCar====onFailure======" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        Toast.makeText(BindCarActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The HTTP status is not checked: any body text, including an error page, goes to
                // parseReply.
                String bodyStr = response.body().string();
                Logger.d("====bindCar====bodyStr======" + bodyStr);
                final RequestParam<String> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<String>>() {
                });
                // A reply that cannot be parsed is routed into this callback's own onFailure, so
                // the user gets the same network-error toast and the progress view is hidden.
                if (result == null) {
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                // Only "1000" counts as success; "2000" and every other code show the server's
                // message to the user.
                switch (result.getCode()) {
                    case "1000":
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BindCarActivity.this, R.string.bind_success, Toast.LENGTH_SHORT).show();
                                // The half-second sleep runs on the main thread, so the screen
                                // stays frozen with the progress view showing before the progress
                                // is hidden and the activity finishes.
                                SystemClock.sleep(500);
                                showProgress(false);
                                finish();
                            }
                        });
                        break;
                    case "2000":
                    default:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                                Toast.makeText(BindCarActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            }
        });
    }

    /**
     * 隐藏系统软键盘并显示车牌键盘
     */
    public void openKeyboard(View focusView) {
        // With a null view the system IME is left alone, and only the plate keyboard is shown.
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            Logger.d("openKeyboard=========hideSoftInputFromWindow");
        }
        plateKeyboard.setVisibility(View.VISIBLE);
        plateKeyboard.setEnabled(true);
        Logger.d("openKeyboard=========setVisibility(View.VISIBLE);");

        // Chooses the layout for the current plate length before the cells are redrawn.
        updateKeyboard();

        plateNumsAdapter.notifyDataSetChanged();
    }

    private void updateKeyboard() {
        // Length 0 shows province keys and length 1 shows city letters. For example, after one
        // province key and one letter the length is 2, so plateNoKeyboard is used from then on.
        if (plateNo.length() == 0) {
            plateKeyboard.setKeyboard(zoneKeyboard);
        } else if (plateNo.length() == 1) {
            plateKeyboard.setKeyboard(cityLetterKeyboard);
        } else {
            plateKeyboard.setKeyboard(plateNoKeyboard);
        }
    }

    /**
     * GONE rather than INVISIBLE, so isKeyboardShow returns false and onBackPressed falls through
     * to leaving the screen.
     */
    public void hideKeyboard() {
        plateKeyboard.setVisibility(View.GONE);
        plateKeyboard.setEnabled(false);
    }

    /**
     * 软件盘是否显示
     * @return true显示 false影藏
     */
    public boolean isKeyboardShow() {
        return (plateKeyboard.getVisibility() == View.VISIBLE);
    }

    /**
     * Shows or hides the progress UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // The animated path sets visibility before the fade so the fade-in can be seen, and the
        // end listener applies the final state again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            loginProgress.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * These views belong to the most recently created dialog; showGetVerifyCodeDialog repoints
     * them each time it runs, and countdownRunnable updates whichever views they hold.
     */
    private TextView sendVerifyCodeButton;   // 发送验证码按钮
    private TextView resendTimeDown;  // 重新发送时间倒计时
    private AlertDialog verifyDialog;
    /**
     * Shared between the success handler in requestVerifyCode, which sets it to 60, and
     * countdownRunnable, which counts it down.
     */
    int countdownSeconds ;//倒计时
    /**
     * A new dialog and view are built on every confirm, while the countdown state in the fields
     * above carries over between dialogs.
     */
    public void showGetVerifyCodeDialog() {
        verifyDialog = new AlertDialog.Builder(this).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_get_verify_code, null);

        TextView title = view.findViewById(R.id.title);
        TextView phoneNum = view.findViewById(R.id.phone_num);
        final EditText verifyCode = view.findViewById(R.id.verify_code);
        sendVerifyCodeButton = view.findViewById(R.id.send_verify_code);
        resendTimeDown = view.findViewById(R.id.resend_time_down);

        title.setText(R.string.bind_car_confirm_phone_number);
        phoneNum.setText(AuthorityState.getInstant(this).getAccount());

        verifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires as soon as four characters exist, and longer input is cut to the first
                // four. For example, pasting "123456" sends "1234". bindCar is called before the
                // dialog is dismissed.
                if (s.length() >= 4){//验证码长度大于等于4
                    captcha = s.toString().substring(0, 4);
                    bindCar();//绑定车辆
                    verifyDialog.dismiss();
                }
            }
        });
        sendVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerifyCode();
            }
        });
        verifyDialog.setView(view);
        verifyDialog.show();
    }

    /**
     * Asks the server to send a code. The body carries only smsType "3" and no phone number, so
     * the request is identified only by the Authorization token.
     */
    private void requestVerifyCode() {
        showProgress(true);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
        RequestParam<Map> requestParam = new RequestParam<>();
        Map<String, String> data = new HashMap<>();
        data.put("smsType", "3");
        requestParam.setBody(data);
        requestParam.setSign(SignUtil.signParam(requestParam));
        RequestBody formBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(requestParam));
        Logger.d("====getVerifyCode====url======" + ServerUrls.getInstance(this).getMemberVerifyCode());
        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(this).getMemberVerifyCode())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody)
                .build();
        Logger.d("====getVerifyCode====formBody======" + JSON.toJSONString(formBody));
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====getVerifyCode====onFailure======" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        Toast.makeText(BindCarActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyStr = response.body().string();
                Logger.d("====getVerifyCode====bodyStr======" + bodyStr);
                final RequestParam<String> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<String>>() {
                });
                if (result == null) {
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                switch (result.getCode()) {
                    case "1000":
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                                Toast.makeText(BindCarActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
                                sendVerifyCodeButton.setEnabled(false);//验证码发送状态
                                // Resetting to 60 and removing any pending tick before posting a
                                // new one keeps a single countdown chain, even when the code is
                                // requested again.
                                countdownSeconds = 60;
                                resendTimeDown.setText(getResources().getString(R.string.n_second, countdownSeconds));
                                handler.removeCallbacks(countdownRunnable);
                                handler.postDelayed(countdownRunnable, 1000);//验证码请求成功后，60秒等待
                            }
                        });
                        break;
                    case "2000":
                    default:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                                Toast.makeText(BindCarActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        });

                        break;
                }
            }
        });
    }
    /**
     * 倒计时
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Ticks only while the dialog is showing. Once the dialog is dismissed, as after four
            // code characters are entered, no further tick is posted and the chain stops.
            if (verifyDialog != null && verifyDialog.isShowing()) {
                // Pre-decrement means the first tick, one second after success, shows 59. The 60th
                // tick reaches 0, clears the text and re-enables the send button, which ends the
                // chain.
                resendTimeDown.setText(getResources().getString(R.string.n_second, --countdownSeconds));
                if (countdownSeconds == 0) {
                    resendTimeDown.setText("");
                    sendVerifyCodeButton.setEnabled(true);
                } else {
                    handler.postDelayed(countdownRunnable, 1000);//每次倒计时在haddler中循环
                }
            }
        }
    };
}
