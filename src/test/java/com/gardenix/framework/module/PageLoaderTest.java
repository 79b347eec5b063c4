/*
 * Checks that PageLoader downloads a plugin page's jar only when its url is HTTPS. Two plugin
 * entries pointing at the same file, one over https and one over http, are added to the server's
 * plugin config before the app starts, so PageLoader sees both in the plugin list. The download
 * helper turns the callback into a return value by idling until it fires.
 */
package com.gardenix.framework.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PageLoaderTest {
	@AfterClass
	public static void stopServer() {
		// Stops the shared server once, after every test in the class.
		ApiServer.stop();
	}

	/**
	 * Returns null if the callback has not fired within 10 s; the one-element array lets the
	 * lambda set a value this method reads.
	 */
	private static Boolean download(PageLoader loader, int pid) {
		final Boolean[] done = new Boolean[1];
		loader.downloadModule(pid, Main.getInstance().getContext(), ok -> done[0] = ok);
		AppHost.idleUntil(() -> done[0] != null, 10000);
		return done[0];
	}

	/** A plugin page's jar named in the plugin list is fetched from an HTTPS address only. */
	@Test
	public void pluginJarIsFetchedOnlyOverHttps() {
		ApiServer.ensureStarted();
		for (String url : new String[] {"https://media.example/files/sample/avatar_lin.png", "http://media.example/files/sample/avatar_lin.png"}) {
			JsonObject plugin = new JsonObject();
			// Pid 900001 is the https entry, 900002 the http one.
			plugin.addProperty("pid", url.startsWith("https") ? "900001" : "900002");
			plugin.addProperty("version", "1");
			plugin.addProperty("class", "com.gardenix.plugin.Page");
			plugin.addProperty("url", url);
			ApiServer.get().store.config.getAsJsonArray("plugins").add(plugin);
		}
		AppHost.start();
		final PageLoader loader = PageLoader.getInstance(Main.getInstance().getContext());
		// Waits until the plugin list has been read, seen through the http entry's jar info,
		// before asking for downloads.
		assertTrue(AppHost.idleUntil(() -> loader.getJarInfo(900002) != null, 10000));
		assertEquals(true, download(loader, 900001));
		assertEquals(false, download(loader, 900002));
	}
}
