package com.gardenix.request;

/**
 * Callbacks for one request: cached data first, the final response, and state changes. The raw
 * JSON text is kept through setJsonSrc and read back with getJsonString.
 */
public abstract class OnResponseListener<T> {
	// 缓存json串
	private String mJsonSrc;

	/**
	 * 获取到的缓存数据
	 */
	public abstract void onCacheCallback(T result);
	/**
	 * 接口请求结果回调
	 * 
	 * @param result
	 *            返回数据
	 * @param errorString
	 *            错误提示语
	 * @param code
	 *            返回码
	 */
	public abstract void onResponse(T result, String errorString, int code);

	public abstract void onRequestStateChange(RequestContoller.RequestState requestState);
	public String getJsonString() {
		return mJsonSrc;
	}
	public void setJsonSrc(String jsonSrc) {
		mJsonSrc = jsonSrc;
	}
}
