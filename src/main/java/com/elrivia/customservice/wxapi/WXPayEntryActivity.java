/*
 * Receives payment results from the WeChat OpenSDK and shows them in a dialog. onCreate builds the
 * API object with the configured app id and passes it the launching intent; onNewIntent passes
 * each later intent to the same object. The SDK then calls back onReq or onResp on this activity.
 */
package com.elrivia.customservice.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.Constants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

	private IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);

        // The API object must exist before handleIntent runs, and onNewIntent reuses this same
        // instance.
        wxApi = WXAPIFactory.createWXAPI(this, Constants.WECHAT_APP_ID);
        wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.d("onNewIntent, req ===== " );
		super.onNewIntent(intent);
		
		// Makes later getIntent calls return the newest callback intent instead of the one that
		// first launched the activity.
		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Logger.d("onReq, req ===== " + req);
	}

	@Override
	public void onResp(BaseResp resp) {
		Logger.d("onPayFinish, errCode ===== " + resp.errCode);

		// Only payment responses open a dialog; any other response type is only logged.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_tip);
			// An errCode of 0 puts the success text into the result message; any other code puts
			// the failure text there.
			builder.setMessage(getString(R.string.pay_result_callback_msg, resp.errCode == 0 ? getString(R.string.pay_success) : getString(R.string.pay_failed)));
			builder.show();
		}
	}

}
