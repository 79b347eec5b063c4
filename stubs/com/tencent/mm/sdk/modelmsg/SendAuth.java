// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry here serves.
// Replaces com.tencent.mm.sdk.modelmsg.SendAuth: the sign-in (authorization) request and its answer.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
	public static final int TYPE = 1;

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public int getType() {
			return TYPE;
		}
	}

	public static class Resp extends BaseResp {
		/** The authorization code, set only when errCode is 0. */
		public String code;
		/** The state of the request this answers. */
		public String state;

		@Override
		public int getType() {
			return TYPE;
		}
	}
}
