/*
 * Tests WebViewPage's script bridge. openPage starts the app, opens a data: URL page and checks
 * that it loaded. Each test then takes the "wst" bridge object from the shadow WebView and calls
 * callHandler with a handler name, JSON parameters and a callback name. The app answers by
 * evaluating script that calls that callback, and answer() cuts the JSON argument out of the last
 * evaluated script. Tests cover device info, a payment request, a share whose answer arrives
 * through WXEntryActivity, and GPS from the shadow LocationManager. ApiServer is stopped once,
 * after every test has run.
 */
package com.gardenix.common.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import server.ApiServer;

/**
 * The page's script runs no JavaScript engine here: each test calls the bridge object the page
 * was given ("wst") as the script below does, and reads the answer the app sends back into the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPageTest {
	/**
	 * The page defines ask() with the same call shape the tests use on the bridge; openPage
	 * compares the loaded URL against this string.
	 */
	private static final String PAGE = "data:text/html,<script>"
			+ "function ask(name, params, cb){ wst.callHandler(name, JSON.stringify(params), cb); }</script>";

	@AfterClass
	public static void stopServer() {
		ApiServer.stop();
	}

	/**
	 * Depth-first search that returns the root itself if it matches, otherwise the first matching
	 * descendant, or null.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	private static ShadowWebView openPage() {
		AppHost.start();
		Main.getInstance().openLink(PAGE);
		ShadowLooper.idleMainLooper();
		ShadowWebView web = shadowOf(find((View) Main.getInstance().getTopPage(), WebView.class));
		assertEquals(PAGE, web.getLastLoadedUrl());
		return web;
	}

	/** the argument the page's callback function was called with */
	private static JSONObject answer(ShadowWebView web, String callback) throws Exception {
		String js = web.getLastEvaluatedJavascript();
		// Starts just after "callback(" and ends at the last ");}catch", so the answer script must
		// call the callback with a single JSON object followed by that text. E.g.
		// onDevice({...});}catch gives {...}.
		int start = js.indexOf(callback + "(") + callback.length() + 1;
		return new JSONObject(js.substring(start, js.lastIndexOf(");}catch")));
	}

	@Test
	public void scriptAsksForDeviceInfoAndGetsTheAnswer() throws Exception {
		ShadowWebView web = openPage();
		JavascriptWebViewBridge wst = (JavascriptWebViewBridge) web.getJavascriptInterface("wst");
		wst.callHandler(WebViewPage.HANDLERNAME_DEVICEINFO, "{}", "onDevice");
		ShadowLooper.idleMainLooper();

		JSONObject answer = answer(web, "onDevice");
		// A code of "0000" and an appver of "1.0" are what this build's device handler returns.
		assertEquals("0000", answer.getString("code"));
		assertEquals("android", answer.getJSONObject("data").getString("os"));
		assertEquals("1.0", answer.getJSONObject("data").getString("appver"));
	}

	@Test
	public void purchaseFromThePageEndsUnpaid() throws Exception {
		final List<EventId> events = new ArrayList<EventId>();
		Event.addListener(new Event.OnEventListener() {
			@Override
			public void onEvent(EventId eventId, Object[] params) {
				events.add(eventId);
			}
		});
		ShadowWebView web = openPage();
		JavascriptWebViewBridge wst = (JavascriptWebViewBridge) web.getJavascriptInterface("wst");
		wst.callHandler(WebViewPage.HANDLERNAME_PAY, "{\"pay_url\":\"https://pay.example/order/8801\"}", "onPay");
		// Idles 100 ms of looper time so the pay handler can answer.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

		JSONObject data = answer(web, "onPay").getJSONObject("data");
		// A nested code of 0, a null callback_data and no PAY_FINISH event together mean the
		// payment did not complete.
		assertEquals(0, data.getInt("code"));
		assertTrue(data.isNull("callback_data"));
		assertTrue(!events.contains(EventId.PAY_FINISH));
	}

	@Test
	public void weChatAnswerToAShareReachesThePage() throws Exception {
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		// Installs a package under that name before sharing.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
		ShadowWebView web = openPage();
		JavascriptWebViewBridge wst = (JavascriptWebViewBridge) web.getJavascriptInterface("wst");
		wst.callHandler(WebViewPage.HANDLERNAME_SHAREURL, "{\"title\":\"夜景\",\"content\":\"一起来看\",\"platform\":\"wxsession\","
				+ "\"pic\":\"https://media.example/files/sample/avatar_lin.png\",\"url\":\"https://share.example/pages/share/?id=2002\"}", "onShare");

		// WeChat opens the app's entry activity with its answer: the user cancelled
		Intent answer = null;
		// Polls for up to 10 s of wall time. Each round idles the main looper, sleeps 20 ms and
		// checks for the next started activity.
		long end = System.currentTimeMillis() + 10000;
		while (answer == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		// Creating the entry activity with the captured intent delivers the share's answer to the
		// app.
		Robolectric.buildActivity(WXEntryActivity.class, answer).create();
		ShadowLooper.idleMainLooper();
		ShadowLooper.idleMainLooper();

		// "1000" is the code the page gets for this answer.
		assertEquals("1000", answer(web, "onShare").getString("code"));
	}

	@Test
	public void scriptGetsThePositionFromTheLocationService() throws Exception {
		ShadowWebView web = openPage();
		// Permission is granted and the GPS provider enabled before the position is requested.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		JavascriptWebViewBridge wst = (JavascriptWebViewBridge) web.getJavascriptInterface("wst");
		wst.callHandler(WebViewPage.HANDLERNAME_GETGPS, "{}", "onGps");
		// Idles so the handler's location request is registered before a fix is simulated.
		ShadowLooper.idleMainLooper();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(23.13);
		fix.setLongitude(113.26);
		shadowOf(lm).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		JSONObject data = answer(web, "onGps").getJSONObject("data");
		// The answer puts longitude under "long" and latitude under "lat", both as strings.
		assertEquals("113.26", data.getString("long"));
		assertEquals("23.13", data.getString("lat"));
	}
}
