/*
 * Registers a receiver for ACTION_CLOSE_SYSTEM_DIALOGS on the given context and maps the intent's
 * reason extra to the listener. "homekey" calls onHomePressed, "recentapps" calls
 * onHomeLongPressed, and any other reason is ignored.
 */
package com.gardenix.xiake.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听Home键：系统按Home键(短按)或最近任务键(长按Home)时关闭系统对话框，发出ACTION_CLOSE_SYSTEM_DIALOGS，
 * 其中reason说明原因。startWatch开始监听；不再需要时把监听者设为null。
 */
public class HomeWatcher {
	public interface OnHomePressedListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

	private Context context;
	private IntentFilter filter;
	private OnHomePressedListener listener;
	/**
	 * Guards startWatch, so repeated calls register the receiver only once.
	 */
	private boolean watching = false;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
				return;
			}
			String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
			// Reads the listener once, so clearing it between the null check and the call cannot
			// cause a call on null.
			OnHomePressedListener l = listener;
			if (reason == null || l == null) {
				return;
			}
			if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
				l.onHomePressed();
			} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
				l.onHomeLongPressed();
			}
		}
	};

	public HomeWatcher(Context context) {
		this.context = context;
		// The filter matches only the close-system-dialogs action, which onReceive checks again.
		filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		this.listener = listener;
	}

	public void startWatch() {
		if (!watching) {
			context.registerReceiver(receiver, filter);
			watching = true;
		}
	}
}
