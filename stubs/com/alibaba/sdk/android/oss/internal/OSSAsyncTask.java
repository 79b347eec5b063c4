// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.internal.OSSAsyncTask: a handle on a request running on the
// client's worker threads. cancel() makes the request stop and end in onFailure (ClientException).
package com.alibaba.sdk.android.oss.internal;

public class OSSAsyncTask<T> {
	private volatile boolean canceled;

	public void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}
}
