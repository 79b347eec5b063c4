/*
 * Points WebView traffic at an HTTP proxy. It first sets the JVM-wide http and https proxy
 * properties. It then uses reflection to go from the Application object to its mLoadedApk field,
 * and from there to that object's mReceivers map. Every registered receiver whose class name
 * contains "ProxyChangeListener" gets a direct onReceive call with a PROXY_CHANGE_ACTION intent.
 * The properties are set before any receiver is called, so they are already in place when
 * onReceive runs. A reflection failure is logged, and the method returns whether any receiver was
 * reached before it.
 */
package com.gardenix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * 让 WebView 走 HTTP 代理。WebView 没有设代理的接口，它的网络层监听系统的代理变更广播：这里设好
 * 代理的系统属性，再把代理变更广播直接交给本应用已注册的接收者(经 Application 的 LoadedApk 找到)。
 */
public class WebViewProxySetting {

	/**
	 * @param applicationClassName 本应用 Application 的类名(找不到时用 WebView 的 Context 所属的 Application)
	 * @return 是否把广播交给了至少一个接收者
	 */
	public static boolean setProxy(WebView webview, String host, int port, String applicationClassName) {
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", String.valueOf(port));
		Context appContext = webview.getContext().getApplicationContext();
		boolean delivered = false;
		try {
			// Starts from the runtime class. The named class replaces it only when appContext is
			// an instance of it, and a class name that cannot be loaded is ignored.
			Class<?> applictionCls = appContext.getClass();
			try {
				Class<?> named = Class.forName(applicationClassName);
				if (named.isInstance(appContext)) {
					applictionCls = named;
				}
			} catch (ClassNotFoundException e) {
			}
			// findField walks up the superclasses, so a field declared on an ancestor of the
			// Application class is still found.
			Field loadedApkField = findField(applictionCls, "mLoadedApk");
			if (loadedApkField == null) {
				return false;
			}
			loadedApkField.setAccessible(true);
			Object loadedApk = loadedApkField.get(appContext);
			Field receiversField = findField(loadedApk.getClass(), "mReceivers");
			if (receiversField == null) {
				return false;
			}
			receiversField.setAccessible(true);
			// mReceivers is read as a map whose values are maps keyed by receiver objects. A value
			// of any other shape throws ClassCastException, which the catch below logs.
			Map<?, ?> receivers = (Map<?, ?>) receiversField.get(loadedApk);
			for (Object receiverMap : receivers.values()) {
				for (Object rec : ((Map<?, ?>) receiverMap).keySet()) {
					if (rec.getClass().getName().contains("ProxyChangeListener")) {
						// Each matching receiver gets its own new intent. delivered becomes true
						// on the first call and stays true even if a later step throws.
						Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
						((BroadcastReceiver) rec).onReceive(appContext, intent);
						delivered = true;
					}
				}
			}
		} catch (Exception e) {
			PLog.out("WebViewProxySetting: " + e);
		}
		return delivered;
	}

	/**
	 * Returns the first declared field with this name, private ones included, looking from cls
	 * upward. Returns null once the chain passes Object.
	 */
	private static Field findField(Class<?> cls, String name) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
			}
		}
		return null;
	}
}
