/*
 * Starts a WeChat authorization request and reports the result to a WXLoginListener as an error
 * message or an auth code. If WeChat is missing or too old, the listener gets a message and no
 * code. A one-shot WXCallback listener is registered before sending and removes itself on the
 * reply. If sending fails, it is removed at once and the listener gets two nulls.
 */
package com.gardenix.common.login;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.gardenix.utils.Reflect;
import com.gardenix.xiake.pro.wxapi.WXCallback;

public class WXLogin {

	public static void login(Context context, final WXLoginListener listener) {
		IWXAPI wxapi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
		boolean registered =  wxapi.isWXAppInstalled();
		boolean isOnWXApiSupport = wxapi.isWXAppSupportAPI();
		if (!registered) {
			if (listener != null)
				listener.onCallback("未安装微信客户端，无法使用微信登录", null);
		} else if (!isOnWXApiSupport) {
			if (listener != null)
				listener.onCallback("所安装的微信客户端版本过低，无法使用微信登录", null);
		} else {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// A reply is accepted only if it echoes this state and has errCode 0; otherwise the
			// code passed on is null.
			req.state = "supe_login";
			
			final WXCallback.WXCallbackListener wxCallbackListener = new WXCallback.WXCallbackListener() {
				
				@Override
				public void onCallback(BaseResp resp) {
					WXCallback.removeListener(this);
					String code = null;
					if (resp != null && resp instanceof SendAuth.Resp) {
						Integer errCode = (Integer) Reflect.getValue(resp, "errCode");
						String state = (String) Reflect.getValue(resp, "state");
						if (errCode != null && errCode.intValue() == 0 && state != null && state.equals("supe_login")) {
							code = (String) Reflect.getValue(resp, "code");
						}
					}
					if (listener != null)
						listener.onCallback(null, code);
				}
			};
			WXCallback.addListener(wxCallbackListener);

			boolean ret = wxapi.sendReq(req);
			if (!ret) {
				WXCallback.removeListener(wxCallbackListener);
				if (listener != null)
					listener.onCallback(null, null);
			}
		}
	}
	
	/**
	 * err is non-null only when WeChat is missing or too old; code is null on any other failure.
	 */
	public interface WXLoginListener {
		public void onCallback(String err, String code);
	}
}
