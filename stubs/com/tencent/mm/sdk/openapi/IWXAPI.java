// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry here serves.
// Replaces com.tencent.mm.sdk.openapi.IWXAPI: the app's handle on the WeChat client (see WXAPIFactory).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
