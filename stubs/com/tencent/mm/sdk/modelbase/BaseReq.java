// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry here serves.
// Replaces com.tencent.mm.sdk.modelbase.BaseReq: a request sent to or received from WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	/** The caller's tag for this request. */
	public String transaction;

	public abstract int getType();
}
