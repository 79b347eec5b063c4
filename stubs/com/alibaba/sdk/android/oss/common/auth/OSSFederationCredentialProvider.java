// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider: OSSClient asks it
// for the current temporary credentials before every request.
package com.alibaba.sdk.android.oss.common.auth;

public abstract class OSSFederationCredentialProvider {
	public abstract OSSFederationToken getFederationToken();
}
