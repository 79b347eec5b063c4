/*
 * Loads user info on a shared pool of three background threads, then hands the filled array to a
 * single static listener on the main thread. Each request becomes one task: User.getUserInfo runs
 * off the UI thread, and delivery is posted back through the main Looper.
 */
package com.gardenix.msgs;

import android.os.Handler;
import android.os.Looper;

import com.gardenix.common.mqttchat.User;
import com.gardenix.common.mqttchat.UserInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserInfoLoader {

	public interface NetAccessListener {
		void onGetUserInfo(UserInfo userinfo[]);
	}
	
	/**
	 * 网络请求线程池
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(3);
	
	public static void getUserInfo(UserInfo userinfo) {
		// A single UserInfo is wrapped in a one-element array, so both overloads take the same
		// path.
		getUserInfo(new UserInfo[]{userinfo});
	}
	
	public static void getUserInfo(UserInfo userinfo[]) {
		executor.submit(new UserInfoFetchTask(userinfo));
	}
	
	/**
	 * Registering a listener replaces any earlier one. Removal clears the field only when the same
	 * instance is passed.
	 */
	private static NetAccessListener listener;
	
	public static void addNetAccessListener(NetAccessListener l) {
		listener = l;
	}
	
	public static void removeNetAccessListener(NetAccessListener l) {
		if (listener != null && listener == l)
			listener = null;
	}
	
	private static class UserInfoFetchTask implements Runnable{
		
		UserInfo infos[];
		
		public UserInfoFetchTask(UserInfo userinfo[]) {
			this.infos = userinfo;
		}
		@Override
		public void run() {
			// When this returns false, nothing is delivered. The listener is read when the posted
			// Runnable runs, so one removed before then is not called.
			final boolean success = User.getUserInfo(infos, true);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (null != listener && success) {
						listener.onGetUserInfo(infos);
					}
				}
			});
		}
		
	}
}
