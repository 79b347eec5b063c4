package com.gardenix.setting;

import static com.gardenix.mine.Steps.confirm;
import static com.gardenix.mine.Steps.dialog;
import static com.gardenix.mine.Steps.mine;
import static com.gardenix.mine.Steps.press;
import static com.gardenix.mine.Steps.shows;
import static com.gardenix.mine.Steps.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.gardenix.framework.IPage;
import com.gardenix.testing.AppHost;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Test
	public void notifySwitchCacheClearingAboutAndLogout() throws Exception {
		AppHost.start();
		AppHost.login("13800000002", "student123");
		// a picture the app downloaded earlier, kept in the page cache
		final File pageCache = new File(Utils.getSdcardPath() + "/Dowhat/local/pageimgcache");
		pageCache.mkdirs();
		FileOutputStream picture = new FileOutputStream(new File(pageCache, "9db33a2efcbff47a7b9279438296e587.png"));
		picture.write(new byte[3000]);
		picture.close();
		press(AppHost.field(mine(), "headerView"), "settingView");
		IPage settings = top();
		assertTrue(settings instanceof SettingPage);

		// new-message notices: one switch turns sound and vibration off together, and it is saved
		press(AppHost.field(settings, "msgCard"), "switchView");
		SharedPreferences saved = Main.getInstance().getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
		assertFalse(saved.getBoolean("msg_sound", true) || saved.getBoolean("msg_vibrate", true));

		// the page cache (downloaded pictures) is measured, cleared after confirming, and measured again
		press(settings, "cacheCard");
		final IPage storage = top();
		assertTrue(shows("页面缓存"));
		final CardItem pages = (CardItem) AppHost.field(storage, "pageCacheCard");
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return !AppHost.texts(pages).endsWith("|0K|") && !AppHost.texts(pages).contains("计算");
			}
		}, 10000));
		pages.performClick();
		assertTrue(dialog().startsWith("确定要清理\"页面缓存\"吗？"));
		confirm();
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return pageCache.list().length == 0;
			}
		}, 10000));
		assertEquals("页面缓存|0K|", AppHost.texts(pages));
		Main.getInstance().closePopupPage(storage);
		AppHost.idle(500);

		press(settings, "aboutCard");
		assertTrue(shows("关于侠客"));
		assertTrue(AppHost.texts((View) top()).contains(Utils.getAppVersion(Main.getInstance().getContext())));
		Main.getInstance().closePopupPage(top());
		AppHost.idle(500);

		press(settings, "logoutButton");
		assertEquals("是否退出当前账号!|取消|确定|", dialog());
		confirm();
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return !Configure.isLogin();
			}
		}, 10000));
		assertFalse(top() instanceof SettingPage);
	}

	/** The auto-reply page (opened by nothing in the program): its switch shows and hides the reply. */
	@Test
	public void autoReplySwitchShowsTheReply() {
		AppHost.start();
		DefaultReplyPage page = new DefaultReplyPage(Main.getInstance().getContext());
		Main.getInstance().popupPage(page);
		View reply = (View) AppHost.field(page, "replyArea");
		View toggle = (View) AppHost.field(AppHost.field(page, "switchItem"), "toggle");
		assertEquals(View.VISIBLE, reply.getVisibility());
		toggle.performClick();
		assertEquals(View.GONE, reply.getVisibility());
		toggle.performClick();
		assertEquals(View.VISIBLE, reply.getVisibility());
	}
}
