/*
 * Gathers the app's static helpers: password and phone checks, logout, plain file reading and
 * writing, dialogs, small JSON-backed stores in SharedPreferences, a version-code check and signed
 * POST requests to the server. Every request fills one RequestParam envelope with a body, a
 * millisecond timestamp, a note and a sign from SignUtil. It posts the envelope as JSON, with the
 * login token from AuthorityState in the Authorization header. The two payment calls check the
 * reply through parseReply and, on code "1000", pass its body to startWeChatPay or startICBCPay.
 * The other calls hand the caller's OkHttp Callback the raw response, which arrives off the UI
 * thread.
 */
package com.elrivia.customservice.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.activity.LoginActivity;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.Constants;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.PlateNo;
import com.elrivia.customservice.datamodel.jsonmodel.ICBCPayParam;
import com.elrivia.customservice.datamodel.jsonmodel.LotArea;
import com.elrivia.customservice.datamodel.jsonmodel.ParkingFlowOrder;
import com.elrivia.customservice.datamodel.jsonmodel.PrePaymentResult;
import com.elrivia.customservice.datamodel.jsonmodel.PrepayOrderInfo;
import com.elrivia.customservice.datamodel.jsonmodel.RequestParam;
import com.github.wxpay.sdk.WXPayConstants;
import com.github.wxpay.sdk.WXPayUtil;
import com.icbc.paysdk.ICBCAPI;
import com.icbc.paysdk.c.b_2;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BusinessUtil {
    /**
     * Broadcast action string; a sender and a receiver only meet if both use exactly this value.
     */
    public static final String ACTION_REFRESH_PARKING_BERTH_LIST = "com.example.xigu.wisdomparkinghousekeeper.ACTION_REFRESH_PARKING_BERTH_LIST";

    /**
     * 验证密码是否合法 长度为8-16，须同时包含字母和数字，不能包含特殊字符。
     */
    public static boolean isPasswordValid(String pass) {
        // Null and empty input are rejected before any length check, so the length calls below
        // never see null.
        if (TextUtils.isEmpty(pass)) {
            return false;
        }
        // Both bounds are inclusive: 8 and 16 characters pass, while 7 and 17 fail.
        if (pass.length() < 8 || pass.length() > 16) {
            return false;
        }
        // Counts how many of the two character classes occur, so "ab12cd34" reaches 2 and passes,
        // while "abcdefgh" only reaches 1 and fails.
        int addtion = 0;
        if (Pattern.compile("[0-9]").matcher(pass).find()) {
            addtion++;
        }
        if (Pattern.compile("[A-Za-z]").matcher(pass).find()) {
            addtion++;
        }
        // Any one character from this set, ASCII or full-width, rejects the password even when the
        // counts are met. Characters in neither the classes nor the set, such as '_' or a space,
        // are allowed, so "abc_1234" passes.
        String specialSymbol = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        if (Pattern.compile(specialSymbol).matcher(pass).find()) {
            return false;
        }
        return addtion >= 2;
    }

    /**
     * 验证手机号是否合法
     */
    public static boolean isPhoneNumberValid(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            return false;
        }
        // Only the length is checked, so any string of 11 or more characters passes, digits or
        // not.
        return phoneNum.length() >= 11;
    }

    public static void logOut(Context context) {
        // Clears the stored login state before the login screen is opened.
        AuthorityState.getInstant(context).logout();
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        // NEW_TASK lets a non-Activity context start the activity. CLEAR_TASK, which only works
        // together with NEW_TASK, empties the back stack so Back cannot return to a logged-in
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static String readFileAsString(String fileName) {
        // Null or empty paths return null, just like a missing file or a read error below, so null
        // does not tell the caller which case happened.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            // FileReader decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            // Reads in chunks of 1024 characters and appends only count of them, because the last
            // read usually fills the buffer only in part.
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
            }
            reader.close();
            return builder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void saveStringToFile(String path, String content) {
        // A null content is ignored, but an empty string still creates or empties the file.
        if (TextUtils.isEmpty(path) || content == null) {
            return;
        }
        File file = new File(path);
        // Creates any missing parent directories first, because FileWriter cannot create them.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        BufferedWriter writer = null;
        try {
            // FileWriter opened on a path replaces any existing content instead of appending to
            // it.
            writer = new BufferedWriter(new FileWriter(path));
            writer.write(content);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            // Write errors are only printed; the method returns normally either way.
            e.printStackTrace();
        }
    }

    /**
     * @return 返回的ProgressDialog需由调用方手动关闭
     */
    public static ProgressDialog showWaitingDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        // Not cancelable, so Back and outside taps cannot close it; only the caller's dismiss()
        // can.
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.show();
        return dialog;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the system's own status_bar_height dimension by name; if it is not found the id
        // is 0 and the method returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static LotArea getLastLotArea(Context context) {
        // The "recent" preferences file also holds the plate list under a separate key.
        SharedPreferences preferences = context.getSharedPreferences("recent", Context.MODE_PRIVATE);
        String jsonString = preferences.getString("last_lot_area", null);
        // Returns null, not an empty object, when nothing has been saved yet.
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        } else {
            return JSON.parseObject(jsonString, LotArea.class);
        }
    }

    public static void setLastLotArea(Context context, LotArea lotArea) {
        // Null input is ignored, so this method cannot clear a stored lot area.
        if (context == null || lotArea == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("recent", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String jsonString = JSON.toJSONString(lotArea);
        // Replaces the stored value with the whole LotArea serialized as JSON; apply() writes in
        // the background.
        editor.putString("last_lot_area", jsonString);
        editor.apply();
    }

    public static List<PlateNo> getRecentPlateNo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("recent", Context.MODE_PRIVATE);
        String jsonString = preferences.getString("recent_plate_nos", null);
        // Returns null when nothing is stored, but an empty list that was saved comes back as an
        // empty list, because it is stored as "[]".
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        } else {
            return JSON.parseArray(jsonString, PlateNo.class);
        }
    }

    /**
     * Replaces the whole stored list; callers merge new plates in before saving.
     */
    public static void setRecentPlateNo(Context context, List<PlateNo> plateNo) {
        if (context == null || plateNo == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("recent", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String jsonString = JSON.toJSONString(plateNo);
        editor.putString("recent_plate_nos", jsonString);
        editor.apply();
    }

    public static void showGetVerifyCodeDialog(final Context context, String title, String phone) {
        if (context == null) {
            return;
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // The dialog cannot be closed by Back or an outside tap; here it only closes once the code
        // field holds four characters.
        alertDialog.setCancelable(false);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_get_verify_code, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.title);
        TextView tvPhone = (TextView) view.findViewById(R.id.phone_num);
        EditText etCode = (EditText) view.findViewById(R.id.verify_code);
        TextView tvGetCode = (TextView) view.findViewById(R.id.send_verify_code);
        tvTitle.setText(title);
        tvPhone.setText(phone);
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change, so the dialog closes as soon as the text length is
                // exactly 4, whether the text was typed or pasted.
                if (s.length() == 4) {
                    alertDialog.dismiss();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // show() comes first so the dialog window exists; setContentView afterwards replaces the
        // default AlertDialog layout with the inflated view.
        alertDialog.show();
        alertDialog.setContentView(view);
        // An AlertDialog sets FLAG_ALT_FOCUSABLE_IM by default, which blocks the soft keyboard.
        // Clearing it lets the EditText raise the keyboard.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // A ColorDrawable made with no color is transparent, so only the inflated layout's own
        // background shows.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
    }

    public static void startWeChatPay(Context context, PrePaymentResult result) {
        IWXAPI api;
        api = WXAPIFactory.createWXAPI(context, null);
        // The app id is registered with the WeChat API before a request is sent.
        api.registerApp(Constants.WECHAT_APP_ID);

        PayReq req = new PayReq();
        req.appId = Constants.WECHAT_APP_ID; //应用程序ID
        req.partnerId = Constants.WECHAT_PARTNER_ID; //appId所对应的商户号
        req.prepayId = result.getPreOrderStr(); //预支付交易会话ID
        // WeChat app payment requires this fixed package value, and it is also signed below.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = WXPayUtil.generateNonceStr();
        // WeChat expects seconds, so the milliseconds are divided by 1000: 1700000123456 ms
        // becomes "1700000123".
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);

        // The signature covers exactly these six entries, under WeChat's lowercase field names
        // rather than the PayReq field names. Every value signed here must equal the one sent in
        // req.
        Map<String, String> param = new HashMap<>();
        param.put("appid", req.appId);
        param.put("noncestr", req.nonceStr);
        param.put("package", req.packageValue);
        param.put("partnerid", req.partnerId);
        param.put("prepayid", req.prepayId);
        param.put("timestamp", req.timeStamp);
        try {
            String sign = WXPayUtil.generateSignature(param, Constants.WECHAT_API_KEY, WXPayConstants.SignType.MD5);
            req.sign = sign;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.d(" signArgs=======" + JSON.toJSONString(req));
        Logger.d(" signArgs====APPLICATION_ID===com.elrivia.customservice package " + BusinessUtil.class.getName());
        Logger.d(" request.sign=======" + req.sign);
        // Hands the request to the WeChat app and returns at once.
        api.sendReq(req);
    }

    public static void getPaymentURL(final Context context, String orderId) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        final RequestParam<Map<String, String>> requestParam = new RequestParam<>();
        String note = SignUtil.generateNote();
        // Millisecond timestamp, unlike the second-based one in startWeChatPay.
        requestParam.setTimestamp(String.valueOf(System.currentTimeMillis()));
        Map<String, String> reqModel = new HashMap<>();
        reqModel.put("parkingOrderId", orderId);
        requestParam.setBody(reqModel);
        requestParam.setNote(note);
        // signParam receives the fully filled param, so it is called only after the body, note and
        // timestamp are set.
        requestParam.setSign(SignUtil.signParam(requestParam));
        RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(requestParam));
        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(context).getWechatAppPay())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(context).getToken())
                .post(formBody)
                .build();

        Logger.d("====searchOrder====formBody======" + JSON.toJSONString(formBody));

        // Runs asynchronously; both callbacks below run on an OkHttp background thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A toast is shown only when the context is an Activity, posted through
                // runOnUiThread because this callback is off the UI thread. Other contexts get no
                // message.
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and closes the whole body, so it can be read only once.
                String bodyStr = response.body().string();
                Logger.d("====searchOrder====bodyStr======" + bodyStr);
                // parseReply returns null for an empty, non-JSON or code-less reply. That case
                // goes through onFailure, so the user sees the same network error as for a lost
                // connection.
                RequestParam<PrepayOrderInfo> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<PrepayOrderInfo>>() {
                });
                if (result == null) {
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }

                // parseReply never returns a null code, so this switch cannot fail on a null
                // string.
                switch (result.getCode()) {
                    case "1000":
                        PrepayOrderInfo orderInfo = result.getBody();
                        if (orderInfo != null) {
                            PrePaymentResult prepayResult = new PrePaymentResult();
                            // Only prepay_id is used; startWeChatPay builds the rest of the
                            // request from the constants.
                            prepayResult.setPreOrderStr(orderInfo.getPrepay_id());
                            // Called on the background thread.
                            BusinessUtil.startWeChatPay(context, prepayResult);
                        }
                        break;
                    // "2000" falls through to default, so every code other than "1000" shows the
                    // server's msg.
                    case "2000":
                    default:
                        if (context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        break;
                }
            }
        });
    }

    /**
     * A fresh a_2 is created on every call. The ICBCAPI comes from it, a b_2 is filled from the
     * five ICBCPayParam values in this order and passed to that ICBCAPI, and b is then called on
     * the same a_2 with the same context. param must not be null.
     */
    public static void startICBCPay(Context context, ICBCPayParam param) {
        com.icbc.a.a_2 icbcpayBind = new com.icbc.a.a_2();
        ICBCAPI icbcapi = icbcpayBind.a(context);
        b_2 icbcAppPayReq = new b_2();
        icbcAppPayReq.a(param.getInterfaceName());
        icbcAppPayReq.b(param.getInterfaceVersion());
        icbcAppPayReq.c(param.getTranData());
        icbcAppPayReq.d(param.getMerSignMsg());
        icbcAppPayReq.e(param.getMerCert());
        icbcapi.a(context, icbcAppPayReq);
        icbcpayBind.b(context);
    }

    /**
     * Runs the same steps as startICBCPay with the same five fields.
     */
    public static void startICBCWecahtPay(Context context, ICBCPayParam param) {
        com.icbc.a.a_2 icbcpayBind = new com.icbc.a.a_2();
        ICBCAPI icbcapi = icbcpayBind.a(context);
        b_2 icbcAppPayReq = new b_2();
        icbcAppPayReq.a(param.getInterfaceName());
        icbcAppPayReq.b(param.getInterfaceVersion());
        icbcAppPayReq.c(param.getTranData());
        icbcAppPayReq.d(param.getMerSignMsg());
        icbcAppPayReq.e(param.getMerCert());
        icbcapi.a(context, icbcAppPayReq);
        icbcpayBind.b(context);
    }

    public static void getICBCPayment(final Context context, String orderId) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        final RequestParam<Map<String, String>> requestParam = new RequestParam<>();
        String note = SignUtil.generateNote();
        requestParam.setTimestamp(String.valueOf(System.currentTimeMillis()));
        Map<String, String> reqModel = new HashMap<>();
        reqModel.put("parkingOrderId", orderId);
        requestParam.setBody(reqModel);
        requestParam.setNote(note);
        requestParam.setSign(SignUtil.signParam(requestParam));
        // The envelope is built and signed the same way as in getPaymentURL; only the URL and the
        // reply type differ.
        RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(requestParam));
        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(context).getICBCPay())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(context).getToken())
                .post(formBody)
                .build();

        Logger.d("====getICBCPayment====formBody======" + JSON.toJSONString(formBody));

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyStr = response.body().string();
                Logger.d("====getICBCPayment====bodyStr======" + bodyStr);
                // Here the reply body is parsed as an ICBCPayParam, which is passed as it is to
                // startICBCPay.
                RequestParam<ICBCPayParam> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<ICBCPayParam>>() {
                });
                if (result == null) {
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }

                switch (result.getCode()) {
                    case "1000":
                        ICBCPayParam payParam = result.getBody();
                        // A "1000" reply with no body does nothing and shows no message.
                        if (payParam != null) {
                            BusinessUtil.startICBCPay(context, payParam);
                        }
                        break;
                    case "2000":
                    default:
                        if (context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        break;
                }
            }
        });
    }

    public static void getVerifyCode(final Context context, int smsType, Callback callback) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        final RequestParam<Map<String, String>> requestParam = new RequestParam<>();
        Map<String, String> reqModel = new HashMap<>();
        // The int is sent as text, so 2 goes out as "2".
        reqModel.put("smsType", String.valueOf(smsType));
        requestParam.setBody(reqModel);
        // Only the body is set before signing; the timestamp and note keep whatever values
        // RequestParam starts with.
        requestParam.setSign(SignUtil.signParam(requestParam));
        RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(requestParam));
        Logger.d("====getVerifyCode====url======" + ServerUrls.getInstance(context).getMemberVerifyCode());

        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(context).getMemberVerifyCode())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(context).getToken())
                .post(formBody)
                .build();
        Logger.d("====getVerifyCode====formBody======" + JSON.toJSONString(formBody));
        // The caller's callback gets the raw response on a background thread, so parsing and any
        // UI-thread switch are left to it.
        okHttpClient.newCall(request).enqueue(callback);
    }

    public static void getCarList(final Context context, Callback callback) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        final RequestParam<Map<String, String>> requestParam = new RequestParam<>();
        String note = SignUtil.generateNote();
        requestParam.setTimestamp(String.valueOf(System.currentTimeMillis()));
        requestParam.setNote(note);
        // This envelope has no body; it is signed over the timestamp and note only.
        requestParam.setSign(SignUtil.signParam(requestParam));
        RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(requestParam));
        Logger.d("====getCarList====url======" + ServerUrls.getInstance(context).getBandedCarList());

        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(context).getBandedCarList())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(context).getToken())
                .post(formBody)
                .build();
        Logger.d("====getCarList====formBody======" + JSON.toJSONString(formBody));
        okHttpClient.newCall(request).enqueue(callback);
    }

    public static void getBoughtPreferentialCard(final Context context, Callback callback) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        final RequestParam<Map<String, String>> requestParam = new RequestParam<>();
        String note = SignUtil.generateNote();
        requestParam.setTimestamp(String.valueOf(System.currentTimeMillis()));
        Map<String,String> body = new HashMap<>();
        // Needs a logged-in member, because getMember() is used directly to read the member id.
        body.put("memberId", AuthorityState.getInstant(context).getMember().getMemberId());
        requestParam.setBody(body);
        requestParam.setNote(note);
        requestParam.setSign(SignUtil.signParam(requestParam));
        RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(requestParam));
        Logger.d("====getBoughtPreferentialCard====url======" + ServerUrls.getInstance(context).getBoughtPreferentialCardList());
        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(context).getBoughtPreferentialCardList())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(context).getToken())
                .post(formBody)
                .build();
        Logger.d("====getBoughtPreferentialCard====formBody======" + JSON.toJSONString(formBody));
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * The server's reply as its envelope, or null when the body is empty, is not JSON or has no
     * code (an error page, say); callers take null as a failed request.
     */
    public static <T extends RequestParam<?>> T parseReply(String body, TypeReference<T> type) {
        try {
            T result = JSON.parseObject(body, type);
            // A reply such as {"msg":"x"} parses but has no code, so it also becomes null. Callers
            // can therefore switch on getCode() without checking for null.
            return result == null || result.getCode() == null ? null : result;
        } catch (JSONException e) {
            return null;
        }
    }

    public static double calculateMoneySum(List<ParkingFlowOrder> orders){
        // A null list and an empty list both give 0.
        if(orders==null){
            return 0;
        }
        double sum=0;
        for(ParkingFlowOrder order:orders){
            sum += order.getFlowAfterDiscountMoney();
        }
        // The amounts are added as stored and divided by 100 once at the end, so 250 + 1300 = 1550
        // gives 15.5.
        sum = sum/100;
        return sum;
    }

    public static boolean isNewVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("versionInfo", Context.MODE_PRIVATE);
        // The default of -1 makes the first run after install count as new, even when
        // getLocalVersionCode fails and returns 0.
        int versionCode = preferences.getInt("versionCode", -1);
        int localversionCode = getLocalVersionCode(context);
        // Strictly greater than: a stored 5 with an installed 6 gives true, while 6 with 6 gives
        // false.
        return localversionCode > versionCode;
    }

    public static void resetNewVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("versionInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Saves the installed code, so isNewVersion returns false until the next upgrade. Callers
        // check isNewVersion first and then call this once the new version has been handled.
        int localVersionCode = getLocalVersionCode(context);
        editor.putInt("versionCode", localVersionCode);
        editor.apply();
    }

    /**
     * 获取本地软件版本号
     */
    public static int getLocalVersionCode(Context ctx) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Reads the integer versionCode of this package.
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            // Any lookup failure is only printed and leaves the result at 0.
            e.printStackTrace();
        }
        return versionCode;
    }
}
