/*
 * Checks that WXPayEntryActivity reports a WeChat payment result in a dialog. The intents are
 * built by the WeChat SDK's own sender, so they carry what a real reply carries. The SDK starts
 * the activity through the context, Robolectric records that start, and the test replays the
 * recorded intent into the activity. An intent lacking the SDK's token extra must be ignored.
 */
package com.elrivia.customservice.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class WXPayEntryActivityTest extends AppTestBase {

    /** The intent WeChat sends back after a payment, built by the SDK's own message channel. */
    private Intent payResult(int errCode) {
        // Only the error code varies: in these tests 0 means success and -1 means failure.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "wx20240101000000123456789";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The token extra marks the message as coming through the SDK. The second test removes it
        // to forge an intent.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=wx";
        args.flags = MMessageActV2.Args.INVALID_FLAGS;
        args.bundle = bundle;
        // send must report success. The shadow application records the started intent instead of
        // launching it, and getNextStartedActivity hands it back.
        assertTrue(MMessageActV2.send(context, args));
        return shadowOf((Application) context).getNextStartedActivity();
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every result dialog uses the app_tip title; only the message differs.
        assertEquals(context.getString(R.string.app_tip), shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aPayResponseFromWeChatShowsSuccessThenFailure() {
        Intent success = payResult(0);
        assertEquals(WXPayEntryActivity.class.getName(), success.getComponent().getClassName());
        // setup runs the full lifecycle, so the result has been handled and the dialog raised
        // before the check.
        ActivityController<WXPayEntryActivity> controller = Robolectric.buildActivity(WXPayEntryActivity.class, success).setup();
        assertEquals(context.getString(R.string.pay_result_callback_msg, context.getString(R.string.pay_success)), dialogMessage());

        // A second result delivered to the running activity through onNewIntent must replace the
        // dialog text with the failure message.
        controller.newIntent(payResult(-1));
        assertEquals(context.getString(R.string.pay_result_callback_msg, context.getString(R.string.pay_failed)), dialogMessage());
    }

    @Test
    public void anIntentNotFromWeChatShowsNoDialog() {
        Intent forged = payResult(0);
        forged.removeExtra(ConstantsAPI.Token.WX_TOKEN_KEY);
        Robolectric.buildActivity(WXPayEntryActivity.class, forged).setup();
        // No dialog at all means the activity dropped the intent before reading any result.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
