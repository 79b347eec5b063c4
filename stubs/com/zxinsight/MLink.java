// Stand-in for the MagicWindow deep-link SDK (com.zxinsight), which no registry here serves.
// Replaces com.zxinsight.MLink: keeps the callbacks the app registers under a key and routes a link to
// one of them, with the link's query parameters as params. No MagicWindow service is here to map links
// to keys, so the key is read from the link itself: its first path segment, else its host
// (xiakepro://openLink?url=... and https://m.example/openLink?url=... both go to "openLink"); a link
// whose key is not registered goes to the default callback. A link routed before any callback is
// registered is held and routed later by deferredRouter() or checkYYB().
package com.zxinsight;

import android.content.Context;
import android.net.Uri;

import com.zxinsight.mlink.MLinkCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MLink {
	private static MLink instance;

	private final Context context;
	private final Map<String, MLinkCallback> callbacks = new HashMap<String, MLinkCallback>();
	private MLinkCallback defaultCallback;
	private Uri deferred;

	private MLink(Context context) {
		this.context = context;
	}

	public static synchronized MLink getInstance(Context context) {
		if (instance == null) {
			instance = new MLink(context.getApplicationContext());
		}
		return instance;
	}

	static synchronized MLink getInstance() {
		return instance;
	}

	public void registerDefault(MLinkCallback callback) {
		defaultCallback = callback;
	}

	public void register(String key, MLinkCallback callback) {
		callbacks.put(key, callback);
	}

	public void router(Uri uri) {
		router(context, uri);
	}

	public void router(Context context, Uri uri) {
		if (uri == null) {
			return;
		}
		if (callbacks.isEmpty() && defaultCallback == null) {
			deferred = uri;
			return;
		}
		MLinkCallback callback = null;
		List<String> segments = uri.getPathSegments();
		if (segments != null && !segments.isEmpty()) {
			callback = callbacks.get(segments.get(0));
		}
		if (callback == null && uri.getHost() != null) {
			callback = callbacks.get(uri.getHost());
		}
		if (callback == null) {
			callback = defaultCallback;
		}
		if (callback != null) {
			callback.execute(paramsOf(uri), uri, context);
		}
	}

	/** Routes the link held back because it came before any callback was registered. */
	public void deferredRouter() {
		Uri uri = deferred;
		if (uri != null && (defaultCallback != null || !callbacks.isEmpty())) {
			deferred = null;
			router(context, uri);
		}
	}

	/**
	 * The check for a link handed over by the YingYongBao app store after an install. No store is
	 * here, so the only link that can be waiting is one held back: it is routed as deferredRouter does.
	 */
	public void checkYYB() {
		deferredRouter();
	}

	private static Map<String, String> paramsOf(Uri uri) {
		Map<String, String> params = new HashMap<String, String>();
		if (uri.isHierarchical()) {
			for (String name : uri.getQueryParameterNames()) {
				params.put(name, uri.getQueryParameter(name));
			}
		}
		return params;
	}
}
