/*
 * Covers paying an unpaid parking order from its detail screen. The test installs a fake WeChat
 * package, taps pay, and reads the prepay id that the WeChat SDK puts in the intent it starts.
 * Other tests check the server's refusal, a stopped server, an expired token, a broken server and
 * a detail body that has no charge rule. installWeChat and weChatPrepayId are package-level
 * helpers that the parking-record and card tests reuse, and they must be called in that order.
 */
package com.elrivia.customservice.activity;

import static com.elrivia.customservice.activity.ParkingRecordActivityTest.layout;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.row;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;


public class OrderDetailActivityTest extends AppTestBase {
    /** The certificate WeChat is signed with, as the WeChat SDK checks it. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /** A WeChat app is installed; it never answers a pay request. */
    static void installWeChat(Context context) {
        // Package name, signature and pay-entry metadata are what the SDK reads from the installed
        // package; no activity is registered, so the pay screen the SDK starts never replies.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature(WECHAT_CERT)};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        // Installed through the shadow package manager, so it lasts only for the current test's
        // application.
        shadowOf(context.getPackageManager()).installPackage(weChat);
    }

    /** Waits until the WeChat SDK opens WeChat's pay screen and returns the prepay id it hands over. */
    static String weChatPrepayId(Context context) {
        Application app = (Application) context;
        // Only peeks, leaving the intent queued until it is confirmed to target the WeChat
        // package. The WeChat intent must be the next unconsumed started activity, because an
        // unrelated intent at the head would never match.
        waitUntil("WeChat pay request", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals("com.tencent.mm");
        });
        // Consumes the intent that was peeked at and reads the prepay id the SDK packed into it.
        return shadowOf(app).getNextStartedActivity().getStringExtra("_wxapi_payreq_prepayid");
    }

    /**
     * Signs in and opens the first of three unpaid orders. It waits for cashier number C0102 so
     * that later steps run against a loaded detail.
     */
    private OrderDetailActivity openUnpaidOrder() {
        signIn();
        UnpayOrderActivity unpaid = Robolectric.buildActivity(UnpayOrderActivity.class).setup().get();
        RecyclerView list = unpaid.findViewById(R.id.order_list);
        waitRows(list, 3);
        // Lays out 4000 px so row 0 has a bound view holder to click.
        layout(list, 4000);
        assertTrue(row(list, 0).performClick());
        OrderDetailActivity detail = next(unpaid, OrderDetailActivity.class);
        waitUntil("order detail", () -> text(detail, R.id.cashier_no).equals("C0102"));
        return detail;
    }

    @Test
    public void payNowHandsPrepayIdToWeChatAndOrderStaysUnpaid() {
        OrderDetailActivity detail = openUnpaidOrder();
        // Before paying, the pay button reads the unpaid label.
        assertEquals(context.getString(R.string.unpaid), text(detail, R.id.pay_now));
        installWeChat(context);
        click(detail, R.id.pay_now);
        // The prepay id is "wx" followed by 24 digits, for example wx plus a 24-digit run.
        assertTrue(weChatPrepayId(context).matches("wx\\d{24}"));

        // A fresh unpaid list still has three rows: WeChat never answered, so the order was never
        // marked paid.
        UnpayOrderActivity again = Robolectric.buildActivity(UnpayOrderActivity.class).setup().get();
        waitRows(again.findViewById(R.id.order_list), 3);
    }

    @Test
    public void refusalShowsServerMessageAndNetworkErrorItsToast() {
        OrderDetailActivity detail = openUnpaidOrder();
        // Marks PO1003 paid on the server, so the next pay request is refused and that refusal's
        // message must be shown as a toast.
        server.markPaid("PO1003");
        click(detail, R.id.pay_now);
        waitForToast("该订单已支付");
        // With the server stopped, the same tap must end in the generic network-error toast
        // instead.
        server.stop();
        click(detail, R.id.pay_now);
        waitForToast(context.getString(R.string.network_error));
    }

    @Test
    public void anExpiredTokenOrAnErrorPageIsTold() {
        // Reuses the opened order's intent, so each rebuilt detail screen asks for the same order.
        Intent order = openUnpaidOrder().getIntent();
        AuthorityState.getInstant(context).setToken("expired");
        Robolectric.buildActivity(OrderDetailActivity.class, order).setup();
        waitForToast("登录已失效");
        // After the token case, a broken server must give the network-error toast.
        breakServer();
        Robolectric.buildActivity(OrderDetailActivity.class, order).setup();
        waitForToast(context.getString(R.string.network_error));
    }

    @Test
    public void aDetailWithoutChargeRuleShowsNoRule() throws Exception {
        Intent order = openUnpaidOrder().getIntent();
        // Serves a detail body that holds only cashierNo; the screen must show C9 from it.
        HttpServer lot = answerBy(context, request -> "{\"code\":\"1000\",\"body\":{\"cashierNo\":\"C9\"}}");
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, order).setup().get();
        waitUntil("order detail", () -> text(detail, R.id.cashier_no).equals("C9"));
        // The test passes if tapping the charge-rule view does not throw while the detail has no
        // rule.
        click(detail, R.id.view_charging_rule);
        // Stops the temporary server at once (zero-second delay).
        lot.stop(0);
    }
}
