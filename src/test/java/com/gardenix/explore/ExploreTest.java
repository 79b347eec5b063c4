package com.gardenix.explore;

import android.view.View;

import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.Link;
import com.gardenix.xiake.pro.Main;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
	static { try { java.lang.reflect.Field dbg = com.gardenix.utils.PLog.class.getDeclaredField("debugEnabled"); dbg.setAccessible(true); dbg.set(null, true);} catch (Exception e) {} }

	static void dump(String what, Object v) {
		System.out.println("DUMP " + what + " [" + v.getClass().getSimpleName() + "]: " + AppHost.texts((View) v));
	}

	static Main begin() {
		AppHost.start();
		Main main = Main.getInstance();
		main.closeAllPopupPage();
		AppHost.idle(500);
		return main;
	}

	static void open(String pid, String... kv) {
		Link l = new Link("");
		l.type = "inner_app";
		l.values = new HashMap<String, String>();
		l.values.put("pid", pid);
		for (int i = 0; i < kv.length; i += 2) l.values.put(kv[i], kv[i + 1]);
		Main.getInstance().openLink(l);
	}

	@Test
	public void meeting() {
		Main main = begin();
		AppHost.login("13800000003", "maker123");
		open("1330040", "share_id", "3001");
		AppHost.idle(1500);
		IPage p = main.getTopPage();
		dump("detail3001", p);
		((View) AppHost.field(p, "signUpButton")).performClick();
		AppHost.idle(1500);
		dump("after join", main.getTopPage());
		open("1330040", "share_id", "3002");
		AppHost.idle(1500);
		p = main.getTopPage();
		dump("detail3002", p);
		((View) AppHost.field(p, "signUpButton")).performClick();
		AppHost.idle(2500);
		dump("after buy", main.getTopPage());
	}

	@Test
	public void userCenter() {
		Main main = begin();
		AppHost.login("13800000002", "student123");
		IPage p = PageLoader.loadPage(1330007, main.getContext());
		p.callMethod("setUserInfo", "10001");
		main.popupPage(p, true);
		AppHost.idle(2500);
		dump("uc10001", p);
	}

	@Test
	public void others() {
		Main main = begin();
		AppHost.login("13800000002", "student123");
		IPage p = new com.gardenix.home.HomePage(main.getContext());
		main.popupPage(p);
		AppHost.idle(2500);
		dump("homepage", p);
		Object hot = AppHost.field(p, "hotListLayout");
		android.widget.ListView lv = (android.widget.ListView) AppHost.field(hot, "listView");
		System.out.println("DBG items=" + ((java.util.List) AppHost.field(hot, "items")).size() + " adapter=" + lv.getAdapter().getCount() + " children=" + lv.getChildCount() + " lv=" + lv.getWidth() + "x" + lv.getHeight() + " vis=" + lv.getVisibility() + " hot=" + ((View) hot).getWidth() + "x" + ((View) hot).getHeight() + " pager=" + ((View) AppHost.field(p, "viewPager")).getWidth()+ " status=" + ((View) AppHost.field(hot, "statusTips")).getVisibility());
		p = PageLoader.loadPage(1330042, main.getContext());
		main.popupPage(p);
		AppHost.idle(2500);
		dump("treasures", p);
		p = PageLoader.loadPage(1330043, main.getContext());
		main.popupPage(p);
		AppHost.idle(2500);
		dump("works", p);
		p = new com.gardenix.home.StoryTellingListPage(main.getContext());
		main.popupPage(p);
		AppHost.idle(2500);
		dump("stories", p);
		p = new com.gardenix.metting.SearchPage(main.getContext());
		main.popupPage(p);
		AppHost.idle(2500);
		dump("search", p);
	}
}
