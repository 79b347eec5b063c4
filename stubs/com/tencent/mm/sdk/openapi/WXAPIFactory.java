// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry here serves.
// Replaces com.tencent.mm.sdk.openapi.WXAPIFactory and the SDK's IWXAPI implementation.
//
// It never signs anyone in by itself:
// - isWXAppInstalled / isWXAppSupportAPI ask the PackageManager for the WeChat package
//   (com.tencent.mm); on a normal run it is absent, so both are false.
// - sendReq returns false when WeChat is absent. Where the package is present, no WeChat
//   client can carry the request out here, so it answers as the user cancelling: it starts the
//   app's <package>.wxapi.WXEntryActivity with a response Intent (errCode -2), as WeChat would.
// - handleIntent reads such an Intent. Extras: "wxstub.kind" ("resp" or "req"),
//   "wxstub.type" (1 = SendAuth, 2 = SendMessageToWX), "wxstub.errCode", "wxstub.errStr", and for SendAuth
//   "wxstub.code" and "wxstub.state". An Intent without "wxstub.kind" is not WeChat's: false.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context);
	}

	private static class WXApi implements IWXAPI {
		private static final String WECHAT_PACKAGE = "com.tencent.mm";
		private static final int ERR_USER_CANCEL = -2;

		private final Context context;

		WXApi(Context context) {
			this.context = context;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean isWXAppSupportAPI() {
			// No WeChat API level can be read from a client that is not here: supported means installed.
			return isWXAppInstalled();
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req == null || !isWXAppInstalled()) {
				return false;
			}
			Intent answer = new Intent();
			answer.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity"));
			answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			answer.putExtra("wxstub.kind", "resp");
			answer.putExtra("wxstub.type", req.getType());
			answer.putExtra("wxstub.errCode", ERR_USER_CANCEL);
			answer.putExtra("wxstub.errStr", "用户取消");
			if (req instanceof SendAuth.Req) {
				answer.putExtra("wxstub.state", ((SendAuth.Req) req).state);
			}
			context.startActivity(answer);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null) {
				return false;
			}
			String kind = intent.getStringExtra("wxstub.kind");
			final int type = intent.getIntExtra("wxstub.type", 0);
			if ("resp".equals(kind)) {
				BaseResp resp;
				if (type == SendAuth.TYPE) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = intent.getStringExtra("wxstub.code");
					auth.state = intent.getStringExtra("wxstub.state");
					resp = auth;
				} else {
					resp = new BaseResp() {
						@Override
						public int getType() {
							return type;
						}
					};
				}
				resp.errCode = intent.getIntExtra("wxstub.errCode", ERR_USER_CANCEL);
				resp.errStr = intent.getStringExtra("wxstub.errStr");
				handler.onResp(resp);
				return true;
			} else if ("req".equals(kind)) {
				handler.onReq(new BaseReq() {
					@Override
					public int getType() {
						return type;
					}
				});
				return true;
			}
			return false;
		}
	}
}
