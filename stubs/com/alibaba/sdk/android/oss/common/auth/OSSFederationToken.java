// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.common.auth.OSSFederationToken: temporary (STS) credentials.
package com.alibaba.sdk.android.oss.common.auth;

public class OSSFederationToken {
	private final String tempAK;
	private final String tempSK;
	private final String securityToken;

	public OSSFederationToken(String tempAK, String tempSK, String securityToken, String expiration) {
		this.tempAK = tempAK;
		this.tempSK = tempSK;
		this.securityToken = securityToken;
		// expiration: the server's expire_in, in a form the code never spells out; not checked here.
	}

	public String getTempAK() {
		return tempAK;
	}

	public String getTempSK() {
		return tempSK;
	}

	public String getSecurityToken() {
		return securityToken;
	}
}
