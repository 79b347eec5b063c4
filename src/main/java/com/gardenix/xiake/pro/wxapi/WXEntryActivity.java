/*
 * Handles intents from the WeChat SDK. The first intent and any later ones both go through
 * IWXAPI.handleIntent, which calls onResp or onReq on this activity. A response is logged, then
 * sent to WXCallback with the full BaseResp and to SendWXAPI with only its errCode, and the
 * activity closes.
 */
package com.gardenix.xiake.pro.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.gardenix.utils.PLog;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private IWXAPI wxApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.handleIntent(WXEntryActivity.this.getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the intent being handled when the existing
		// instance is reused.
		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}
	
	@Override
	public void onResp(BaseResp resp) {
		PLog.out("*//* wx onResp errCode "+resp.errCode);
		PLog.out("*//* wx onResp errMsg "+resp.errStr);
		WXCallback.dispatchResult(resp);
		SendWXAPI.dispatchResult(resp.errCode);
		this.finish();
	}
	
	@Override
	public void onReq(BaseReq req) {
		// For type 3 the activity stays open; all other types close it.
		switch (req.getType()) {
		case 3: // get message from WeChat
		
			break;
		case 4: // show message from WeChat
			finish();
			break;
		default:
			finish();
			break;
		}
	}
}
