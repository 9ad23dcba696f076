/*
 * Exercises the networked and local helpers of BusinessUtil against the test server and
 * Robolectric's shadows. Network calls are asynchronous, and results arrive in one of three ways:
 * through an Answer callback that the test polls, through toasts, or through the service bind and
 * unbind records kept by the shadow application. Tests that need the server sign in first, while
 * the dialog, preference, file and arithmetic checks run without it. Toasts are reset between
 * calls that expect the same text, so an older toast cannot satisfy a later wait.
 */
package com.elrivia.customservice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.datamodel.PlateNo;
import com.elrivia.customservice.datamodel.jsonmodel.ICBCPayParam;
import com.elrivia.customservice.datamodel.jsonmodel.LotArea;
import com.elrivia.customservice.datamodel.jsonmodel.ParkingFlowOrder;
import com.icbc.paysdk.PayServiceBinder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class BusinessUtilCallsTest extends AppTestBase {

    /** Keeps the server's answer handed to a BusinessUtil Callback. */
    static class Answer implements Callback {
        /**
         * Volatile because OkHttp calls back on its own thread while waitUntil polls from the test
         * thread. Null means no answer has arrived yet.
         */
        volatile String body;

        @Override
        public void onFailure(Call call, IOException e) {
            // A failure also sets the body, which ends the wait early. The text is not JSON, so
            // the parse in await fails on it instead of timing out.
            body = "failure: " + e;
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // string() reads and closes the whole body, so it can be called only once per
            // response.
            body = response.body().string();
        }

        /**
         * Blocks until either callback has run, then parses the stored text as a JSON object.
         */
        JSONObject await() {
            waitUntil("server answer", () -> body != null);
            return JSON.parseObject(body);
        }
    }

    private static List<String> plates(JSONArray rows) {
        // Sorts the plate numbers so the checks do not depend on the order in which the server
        // returns rows.
        return rows.stream().map(r -> ((JSONObject) r).getString("carLicenseNum")).sorted().collect(Collectors.toList());
    }

    private Activity activity() {
        // A bare Activity taken through create, start and resume, used only as a host for dialogs
        // and service binding.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void icbcPaymentFetchesParametersBindsThePayServiceAndLeavesTheOrderUnpaid() {
        signIn();
        Activity activity = activity();
        // Registers a fake pay service under the SDK's bind action so that intent resolution finds
        // it. bindService is then handed a PayServiceBinder wrapping a service that does nothing.
        ComponentName icbc = new ComponentName("com.icbc", "com.icbc.PayService");
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addServiceIfNotPresent(icbc);
        pm.addIntentFilterForService(icbc, new IntentFilter("com.icbc.paysdk.action.PAY_SERVICE"));
        Service payService = new Service() {
            @Override
            public IBinder onBind(Intent intent) {
                return null;
            }
        };
        ShadowApplication app = shadowOf((Application) context);
        app.setComponentNameAndServiceForBindService(icbc, new PayServiceBinder(payService));
        // With this flag the shadow calls onServiceConnected inside bindService instead of later,
        // so the connect-then-unbind sequence completes without running loopers.
        app.setBindServiceCallsOnServiceConnectedDirectly(true);

        // The first call fetches pay parameters from the server and then binds. One unbound
        // connection and no bound ones show that the service was released after use.
        BusinessUtil.getICBCPayment(activity, "PO1003");
        waitUntil("pay service bound and released", () -> app.getUnboundServiceConnections().size() == 1);
        assertTrue(app.getBoundServiceConnections().isEmpty());
        // unpaid: the server hands out the pay parameters again
        BusinessUtil.getICBCPayment(activity, "PO1003");
        // Each pay attempt adds one entry to the unbound list, so two attempts give two. No toast
        // means neither attempt was refused.
        waitUntil("second pay attempt", () -> app.getUnboundServiceConnections().size() == 2);
        assertNull(ShadowToast.getTextOfLatestToast());

        ICBCPayParam param = new ICBCPayParam();
        param.setInterfaceName("ICBC_WAPB_THIRD");
        param.setInterfaceVersion("1.0.0.11");
        param.setTranData("dHJhbg==");
        param.setMerSignMsg("c2ln");
        param.setMerCert("Y2VydA==");
        // Starting the pay step directly with hand-made parameters needs no server round trip, so
        // the third unbind is counted right away without waiting.
        BusinessUtil.startICBCWecahtPay(activity, param);
        assertEquals(3, app.getUnboundServiceConnections().size());

        // Once the order is marked paid, the server refuses the parameters. The helper shows the
        // server's message as a toast and binds nothing, so the count stays at three.
        server.markPaid("PO1003");
        BusinessUtil.getICBCPayment(activity, "PO1003");
        waitForToast("该订单已支付");
        assertEquals(3, app.getUnboundServiceConnections().size());
    }

    @Test
    public void payRequestsShowARefusalByItsMessageAndAnErrorPageAsANetworkError() {
        signIn();
        Activity activity = activity();
        // Replacing the stored token makes the server reject the request. Both pay helpers must
        // show the server's refusal message itself.
        AuthorityState.getInstant(context).setToken("expired");
        BusinessUtil.getPaymentURL(activity, "PO1003");
        waitForToast("登录已失效");
        // Reset so the second wait cannot be met by the toast from the first call.
        ShadowToast.reset();
        BusinessUtil.getICBCPayment(activity, "PO1003");
        waitForToast("登录已失效");
        // An error page in place of a JSON answer must surface as the generic network-error toast
        // from both helpers.
        breakServer();
        BusinessUtil.getPaymentURL(activity, "PO1003");
        waitForToast(context.getString(R.string.network_error));
        ShadowToast.reset();
        BusinessUtil.getICBCPayment(activity, "PO1003");
        waitForToast(context.getString(R.string.network_error));
    }

    @Test
    public void verifyCodeCarListAndBoughtCardsHandTheServersAnswerToTheCallback() {
        signIn();
        Answer code = new Answer();
        // Type 3 is accepted: the answer's code is 1000, and the server recorded a four-digit SMS
        // code for the signed-in mobile number. Type 9 is refused, with the reason in msg.
        BusinessUtil.getVerifyCode(context, 3, code);
        assertEquals("1000", code.await().getString("code"));
        assertTrue(server.lastSmsCode(MOBILE).matches("\\d{4}"));
        Answer wrongType = new Answer();
        BusinessUtil.getVerifyCode(context, 9, wrongType);
        assertEquals("短信类型不正确", wrongType.await().getString("msg"));

        Answer cars = new Answer();
        // Car list rows sit directly in body, and bought cards sit in body.rows. The helpers pass
        // the raw answer to the callback without unwrapping it.
        BusinessUtil.getCarList(context, cars);
        assertEquals(Arrays.asList("浙A12345", "浙A88888", "浙B54321"),
                plates(cars.await().getJSONArray("body")));

        Answer cards = new Answer();
        BusinessUtil.getBoughtPreferentialCard(context, cards);
        assertEquals(Arrays.asList("浙A12345", "浙A88888"), plates(cards.await().getJSONObject("body").getJSONArray("rows")));
    }

    @Test
    public void verifyCodeDialogClosesAfterFourDigitsAndWaitingDialogCannotBeCancelled() {
        // Needs no sign-in because the dialog is local. Its title and masked number are shown
        // exactly as given.
        BusinessUtil.showGetVerifyCodeDialog(activity(), "解绑车辆", "138****0000");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("解绑车辆", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("138****0000", ((TextView) dialog.findViewById(R.id.phone_num)).getText().toString());
        EditText code = dialog.findViewById(R.id.verify_code);
        // Three digits keep the dialog open. The fourth digit closes it at once, with no button
        // pressed.
        code.setText("123");
        assertTrue(dialog.isShowing());
        code.setText("1234");
        assertFalse(dialog.isShowing());

        ProgressDialog waiting = BusinessUtil.showWaitingDialog(activity(), "请稍候");
        assertTrue(waiting.isShowing());
        assertEquals("请稍候", shadowOf(waiting).getMessage().toString());
        // The waiting dialog cannot be cancelled with back, so it stays up until code dismisses
        // it.
        assertFalse(shadowOf(waiting).isCancelable());
    }

    @Test
    public void lastLotAreaAndRecentPlatesRoundTripThroughPreferences() {
        // Both values read back as null before anything is saved, and callers must handle that.
        assertNull(BusinessUtil.getLastLotArea(context));
        assertNull(BusinessUtil.getRecentPlateNo(context));
        LotArea area = new LotArea();
        area.setAreaCode("330106");
        area.setAreaName("西湖区");
        BusinessUtil.setLastLotArea(context, area);
        // Code and name are read back from fresh loads and joined only so that both can be
        // compared in one assertion.
        assertEquals("330106西湖区", BusinessUtil.getLastLotArea(context).getAreaCode()
                + BusinessUtil.getLastLotArea(context).getAreaName());
        List<PlateNo> plates = new ArrayList<>();
        for (String no : new String[]{"浙A12345", "浙B54321"}) {
            plates.add(new PlateNo());
            plates.get(plates.size() - 1).setPlateNo(no);
        }
        // The saved list keeps its order on the way back.
        BusinessUtil.setRecentPlateNo(context, plates);
        assertEquals(Arrays.asList("浙A12345", "浙B54321"), BusinessUtil.getRecentPlateNo(context).stream()
                .map(PlateNo::getPlateNo).collect(Collectors.toList()));
    }

    @Test
    public void savedFileReadsBack() {
        // The notes/deep directories do not exist yet, so saving must create the parent folders.
        // Reading a missing file gives null rather than throwing.
        String path = new File(context.getCacheDir(), "notes/deep/data.json").getPath();
        assertNull(BusinessUtil.readFileAsString(path));
        String content = "{\"a\": 1, \"b\": \"停车\"}";
        BusinessUtil.saveStringToFile(path, content);
        assertEquals(content, BusinessUtil.readFileAsString(path));
        // Overwriting replaces the earlier content, and blank lines and the trailing newline must
        // come back unchanged.
        BusinessUtil.saveStringToFile(path, "a\n\nb\n");
        assertEquals("a\n\nb\n", BusinessUtil.readFileAsString(path));
        // An empty path also reads as null.
        assertNull(BusinessUtil.readFileAsString(""));
    }

    @Test
    public void versionCheckStatusBarAndMoneySum() {
        // The flag reads true until resetNewVersion is called, then false.
        assertTrue(BusinessUtil.isNewVersion(context));
        BusinessUtil.resetNewVersion(context);
        assertFalse(BusinessUtil.isNewVersion(context));
        // Only non-negativity is checked, because the value depends on the device resources.
        assertTrue(BusinessUtil.getStatusBarHeight(context) >= 0);

        List<ParkingFlowOrder> orders = new ArrayList<>();
        // Amounts are in hundredths: 1250 + 800 + 3 = 2053, which divided by 100 gives 20.53. The
        // comparison uses a tiny tolerance for double rounding.
        for (int fen : new int[]{1250, 800, 3}) {
            ParkingFlowOrder order = new ParkingFlowOrder();
            order.setFlowAfterDiscountMoney(fen);
            orders.add(order);
        }
        assertEquals(20.53, BusinessUtil.calculateMoneySum(orders), 1e-9);
        // Null and empty lists both sum to zero.
        assertEquals(0, BusinessUtil.calculateMoneySum(null), 0);
        assertEquals(0, BusinessUtil.calculateMoneySum(new ArrayList<>()), 0);
    }
}
