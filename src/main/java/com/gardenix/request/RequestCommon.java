/*
 * Static entry points over RequestContoller. Synchronous calls build a Request or RequestT and
 * return its requst result directly. Asynchronous calls wrap the request in a RequestEntry, record
 * it by listener hash code in mEntryRecord and queue it in the controller, so
 * removeOnResponseListener can find and cancel it by listener.
 */
package com.gardenix.request;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.gardenix.request.bean.Result;
import com.gardenix.utils.JSON2Java;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class RequestCommon {

	/**
	 * Keyed by the listener's hashCode, so each listener has at most one recorded entry; in this
	 * class records are dropped only by removeOnResponseListener or replaced by a newer request.
	 */
	private static ConcurrentHashMap<Integer, RequestContoller.RequestEntry<?>> mEntryRecord = new ConcurrentHashMap<Integer, RequestContoller.RequestEntry<?>>();


	private static void request(final RequestContoller.RequestEntry<?> entry) {
		if(entry != null && entry.mOnCallbackListener != null) {
			// A listener reused for a new request now maps to the newest entry; the earlier entry
			// is only dropped from this map.
			if(mEntryRecord.containsKey(entry.mOnCallbackListener.hashCode())) {
				// 放入到列表之前，清除已相同的请求
				mEntryRecord.remove(entry.mOnCallbackListener.hashCode());
			}
			mEntryRecord.put(entry.mOnCallbackListener.hashCode(), entry);
		}

		// The entry goes to the controller even when it has no listener; only the recording is
		// skipped.
		RequestContoller.getInstance().addRequest(entry);
	}

	/**
	 * 删除请求
	 * 
	 * @param onResponseListener
	 */
	public static void removeOnResponseListener(OnResponseListener<?> onResponseListener) {
		if(onResponseListener != null) {
			// Looks up by the listener's hashCode, cancels that entry in the controller, then
			// drops the record.
			RequestContoller.RequestEntry<?> e = mEntryRecord.get(onResponseListener.hashCode());
			if(e != null) {
				RequestContoller.getInstance().removeRequest(e);
				mEntryRecord.remove(onResponseListener.hashCode());
			}
		}
	}

	/**
	 * 提交请求,同步
	 * 
	 * @param url
	 * @param jSONObject
	 * @param json2Java
	 */
	@SuppressWarnings("unchecked")
	public static JSON2Java request(String url, JSONObject jSONObject, JSON2Java json2Java, Context context) {
		// Not recorded in mEntryRecord, so synchronous requests cannot be cancelled through
		// removeOnResponseListener.
		return new RequestContoller.Request<JSON2Java>(url, jSONObject, json2Java).requst(context);
	}

	/**
	 * 提交请求,同步
	 * 
	 * @param url
	 * @param responseClass
	 */
	@SuppressWarnings("unchecked")
	public static <T> T request(String url, Context context, final Class<T> responseClass) {
		// Takes no parameters; the response is typed by responseClass.
		return new RequestContoller.RequestT<T>(url, responseClass).requst(context);
	}
	/**
	 * 提交请求,同步方式
	 * 
	 * @param url
	 * @param jSONObject
	 * @param responseToken
	 */
	@SuppressWarnings("unchecked")
	public static <T> T request(String url, JSONObject jSONObject, TypeToken<Result<T>> responseToken, Context context) {
		return new RequestContoller.Request<T>(url, jSONObject, responseToken).requst(context);
	}

	/**
	 * 异步请求
	 * 
	 * @param url
	 * @param jSONObject
	 *            请求参数
	 * @param onResponseListener
	 *            请求回调句柄
	 * @param token
	 *            请求数据包装类的类型
	 */
	public static <T> void request(String url, JSONObject jSONObject, OnResponseListener<T> onResponseListener, TypeToken<Result<T>> token) {
		// The TypeToken describes the Result wrapper the response is parsed into.
		request(new RequestContoller.RequestEntry<T>(url, jSONObject, onResponseListener, token));
	}

	/**
	 * 异步请求
	 * 
	 * @param url
	 * @param jSONObject
	 *            请求参数
	 * @param onResponseListener
	 *            请求回调句柄
	 * @param clazz
	 *            请求数据对应的类型
	 */
	public static <T> void request(String url, JSONObject jSONObject, OnResponseListener<T> onResponseListener, T clazz) {
		// Here an instance of T is passed as the type descriptor instead of a TypeToken.
		request(new RequestContoller.RequestEntry<T>(url, jSONObject, onResponseListener, clazz));
	}
}
