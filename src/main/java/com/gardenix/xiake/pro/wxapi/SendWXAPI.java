/*
 * Keeps a process-wide list of callbacks that receive an integer result code, and replays each
 * reported code to them on the main thread. Adding ignores a listener that is already present, and
 * removal compares by reference.
 */
package com.gardenix.xiake.pro.wxapi;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class SendWXAPI {
	public interface WXCallListener {
		void onCallFinish(int errCode);
	}
	
	private static ArrayList<WXCallListener> listeners = new ArrayList<WXCallListener>();
	
	public static void addListener(WXCallListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) 
				listeners.add(listener);
		}
	}
	
	public static void removeListener(WXCallListener listener) {
		synchronized (listeners) {
			// Decrementing i after a removal re-checks the element that shifted into slot i, so
			// every matching entry goes.
			if (listeners.size() > 0) {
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
	
	public static void dispatchResult(final int errCode) {
		synchronized (listeners) {
			if (listeners.size() > 0) {
				// A Handler on the main Looper is built for each dispatch, so dispatchResult may
				// be called from any thread. Each non-null listener gets its own Runnable, and
				// these run after dispatchResult returns, in list order.
				Handler h = new Handler(Looper.getMainLooper());
				for(final WXCallListener listener : listeners) {
					if(listener != null) h.post(new Runnable() {
						@Override
						public void run() {
							listener.onCallFinish(errCode);
						}
					});
				}
			}
		}
	}
}
