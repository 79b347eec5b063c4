// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.ClientConfiguration: timeouts and how many requests of one client run at once.
package com.alibaba.sdk.android.oss;

public class ClientConfiguration {
	// No network is used by this stand-in: the timeouts are only kept.
	private int connectionTimeout = 15 * 1000;
	private int socketTimeout = 15 * 1000;
	private int maxConcurrentRequest = 5;

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setMaxConcurrentRequest(int maxConcurrentRequest) {
		this.maxConcurrentRequest = maxConcurrentRequest;
	}

	public int getMaxConcurrentRequest() {
		return maxConcurrentRequest;
	}
}
