/*
 * Fans each SDK response object out to registered listeners on the main thread. It uses the same
 * list rules as SendWXAPI: duplicate adds are ignored, removal is by reference, and access is
 * guarded by the list's own monitor.
 */
package com.gardenix.xiake.pro.wxapi;

import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.ArrayList;

/**
 * 处理微信回调结果
 */
public class WXCallback {
	public interface WXCallbackListener {
		void onCallback(BaseResp resp);
	}
	
	private static ArrayList<WXCallbackListener> listeners = new ArrayList<WXCallbackListener>();
	
	public static void addListener(WXCallbackListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) 
				listeners.add(listener);
		}
	}
	
	public static void removeListener(WXCallbackListener listener) {
		synchronized (listeners) {
			if (listeners.size() > 0) {
				// Stepping i back after remove keeps the scan on the element that moved into this
				// index.
				for(int i=0; i<listeners.size(); i++) {
					if(listener == listeners.get(i)) {
						listeners.remove(i);
						--i;
					}
				}
			}
		}
	}
	
	public static void removeAllListener() {
		synchronized (listeners) {
			listeners.clear();
		}
	}
	
	public static void dispatchResult(final BaseResp resp) {
		synchronized (listeners) {
			if (listeners.size() > 0) {
				// Posting, rather than calling directly, delivers every onCallback later on the
				// main Looper, whatever thread reports the response, and keeps registration order.
				Handler h = new Handler(Looper.getMainLooper());
				for(final WXCallbackListener listener : listeners) {
					if(listener != null) h.post(new Runnable() {
						@Override
						public void run() {
							listener.onCallback(resp);
						}
					});
				}
			}
		}
	}
}
