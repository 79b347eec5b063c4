package com.gardenix.services.xiakeappupdate;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.gardenix.ctrls.AlertPage;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateClientTest {
	@BeforeClass
	public static void startServer() {
		ApiServer.ensureStarted();
	}

	@AfterClass
	public static void stopServer() {
		ApiServer.stop();
	}

	private static boolean shows(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
		return false;
	}

	@Test
	public void newerVersionOnTheServerIsOfferedDownloadedAndReadyToInstall() throws Exception {
		JsonObject app = ApiServer.get().store.config.getAsJsonObject("app");
		app.addProperty("version", "1.2.0");
		app.addProperty("update", AppUpdateClient.ADVISE);
		app.addProperty("app_url", "https://media.example/files/sample/avatar_lin.png");
		app.addProperty("detail", "修复了播放问题");
		// the check goes over HTTPS: it works with the stand-in's plain HTTP listener stopped
		AppHost.stopPlainHttp();
		// not the first run: the boot page shows, and the version check follows it
		Configure.readConfig(RuntimeEnvironment.getApplication());
		Configure.saveConfig(RuntimeEnvironment.getApplication());

		AppHost.start();
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return Main.getInstance().getTopPage() instanceof AlertPage;
			}
		}, 10000);
		View dialog = (View) Main.getInstance().getTopPage();
		assertTrue("no update offered", dialog instanceof AlertPage);
		assertTrue(shows(dialog, "修复了播放问题"));
		assertTrue(shows(dialog, "立刻更新"));

		// the update service downloads the package and the app offers to install it
		((View) AppHost.field(dialog, "positiveButton")).performClick();
		assertTrue("no install offer", AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return shows((View) Main.getInstance().getTopPage(), "更新已下载完毕，是否立即安装？");
			}
		}, 10000));
	}
}
