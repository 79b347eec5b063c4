/*
 * Static publish-subscribe hub. Listeners are kept in one shared list guarded by its own lock, and
 * sendEvent calls every registered listener in registration order.
 */
package com.gardenix.framework;

import java.util.ArrayList;

/**
 * 程序内事件：sendEvent把事件依次交给所有已注册的监听者，在发送者的线程里同步调用。
 */
public class Event {
	public interface OnEventListener {
		void onEvent(EventId eventId, Object[] params);
	}

	private static final ArrayList<OnEventListener> listeners = new ArrayList<OnEventListener>();

	public static void addListener(OnEventListener listener) {
		// Null and already-registered listeners are ignored, so each one is called at most once
		// per event.
		if (listener == null) {
			return;
		}
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public static void removeListener(OnEventListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public static void sendEvent(EventId eventId, Object... params) {
		OnEventListener[] copy;
		synchronized (listeners) {
			copy = listeners.toArray(new OnEventListener[listeners.size()]);
		}
		// 监听者可在回调里注册或注销，所以遍历副本
		for (OnEventListener listener : copy) {
			listener.onEvent(eventId, params);
		}
	}
}
