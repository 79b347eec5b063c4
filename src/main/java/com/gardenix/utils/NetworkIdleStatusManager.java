/*
 * Counts network operations in progress and tells listeners when the app turns busy or settles
 * idle. incNetworkUsingCount reports busy on the step from 0 to 1. When decNetworkUsingCount
 * brings the count back to 0 it schedules a check one second later on the main thread, and
 * listeners hear idle only if no new use began in that second. idleCounter grows after each idle
 * report.
 */
package com.gardenix.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class NetworkIdleStatusManager {
	private static int networkUsingCount = 0;
	
	private static int idleCounter = 0;
	
	public interface NetworkIdleListener {
		/**
		 * 
		 * @param isIdle 是否空闲
		 * @param idleCount 空闲计数，每次空闲回调后加一
		 */
		public void onIdle(boolean isIdle, int idleCount);
	}
	
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	public static boolean isIdle() {
		return networkUsingCount == 0;
	}
	
	public static void incNetworkUsingCount() {
		++networkUsingCount;
		// Busy callbacks run on the caller's thread, while idle callbacks run on the main thread.
		if (networkUsingCount == 1) {
			for (NetworkIdleListener listener : listeners) {
				listener.onIdle(false, idleCounter);
			}
		}
	}
	
	public static void decNetworkUsingCount() {
		--networkUsingCount;
		// Without this floor an extra decrement would leave -1, and the next increment would reach
		// 0 instead of 1 and skip the busy report.
		if (networkUsingCount < 0) {
			networkUsingCount = 0;
		}
		if (networkUsingCount == 0) {
			// Removing the pending check first restarts the one-second wait, so quick busy and
			// idle cycles produce a single idle report.
			mainHandler.removeCallbacks(idleCheckRunnable);
			mainHandler.postDelayed(idleCheckRunnable, 1000);
		}
	}
	
	private static Runnable idleCheckRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (networkUsingCount == 0) {
				for (NetworkIdleListener listener : listeners) {
					listener.onIdle(true, idleCounter);
				}
				++idleCounter;
			}
		}
	};
	
	private static ArrayList<NetworkIdleListener> listeners = new ArrayList<NetworkIdleStatusManager.NetworkIdleListener>();
	
	public static void addNetworkIdleListener(NetworkIdleListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	public static void removeNetworkIdleListener(NetworkIdleListener listener) {
		listeners.remove(listener);
	}
}
