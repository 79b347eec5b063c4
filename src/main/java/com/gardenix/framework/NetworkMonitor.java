/*
 * Process-wide singleton that tracks the active network type. startMonitor keeps the application
 * context, reads the current type and registers a receiver for connectivity broadcasts. The
 * receiver rereads the type and notifies a snapshot of the listeners only when the type differs
 * from the cached value. stopMonitor unregisters the receiver and clears the context, which also
 * makes getType fall back to the cached type.
 */
package com.gardenix.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * 监听网络连接的变化。类型为ConnectivityManager的网络类型(TYPE_WIFI=1, TYPE_MOBILE=0...)，无网络时为-1；
 * 类型改变时通知所有监听者(在主线程)。
 */
public class NetworkMonitor {
	public interface NetworkListener {
		void onNetworkChanged(int type);
	}

	private static NetworkMonitor instance;

	private final ArrayList<NetworkListener> listeners = new ArrayList<NetworkListener>();
	private Context context;
	/**
	 * Last type seen by startMonitor or the receiver; getType uses it only when not monitoring.
	 */
	private int type = -1;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			int newType = readType(c);
			// Broadcasts that leave the type unchanged notify nobody. Going from wifi (1) to
			// mobile (0) notifies 0 once, and a second broadcast that still reads 0 is dropped.
			if (newType != type) {
				type = newType;
				NetworkListener[] copy;
				synchronized (listeners) {
					copy = listeners.toArray(new NetworkListener[listeners.size()]);
				}
				for (NetworkListener l : copy) {
					l.onNetworkChanged(newType);
				}
			}
		}
	};

	public static synchronized NetworkMonitor getInstance() {
		if (instance == null) {
			instance = new NetworkMonitor();
		}
		return instance;
	}

	/**
	 * 开始监听，已在监听时不重复注册
	 */
	public synchronized void startMonitor(Context c) {
		// A non-null context marks monitoring as active, so a second call does not register the
		// receiver twice.
		if (context != null) {
			return;
		}
		context = c.getApplicationContext();
		type = readType(context);
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public synchronized void stopMonitor() {
		if (context == null) {
			return;
		}
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}
		context = null;
	}

	/**
	 * 当前网络类型，无网络为-1
	 */
	public int getType() {
		Context c = context;
		return c != null ? readType(c) : type;
	}

	public void addNetworkListener(NetworkListener l) {
		synchronized (listeners) {
			if (l != null && !listeners.contains(l)) {
				listeners.add(l);
			}
		}
	}

	public void removeNetworkListener(NetworkListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	@SuppressWarnings("deprecation")
	private static int readType(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return -1;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not connected, such as one still connecting, counts as
		// none.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}
}
