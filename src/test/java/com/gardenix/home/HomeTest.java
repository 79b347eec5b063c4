package com.gardenix.home;

import static com.gardenix.home.Screens.press;
import static com.gardenix.home.Screens.shows;
import static com.gardenix.home.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardenix.common.login.LoginPage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.metting.SearchPage;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.IntroPage;
import com.gardenix.xiake.pro.Main;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		AppHost.idle(50);
	}

	/**
	 * The first start shows the intro over the home; tapped through, it leaves the meetings tab.
	 * The star tab shows the showcase, whose priced story opens in its buy state; the mine tab asks
	 * for a login first.
	 */
	@Test
	public void introThenBottomNavigation() {
		AppHost.start();
		Main main = Main.getInstance();
		IntroPage intro = (IntroPage) main.getTopPage();
		for (int i = 0; i < 3; i++) {
			touch((View) AppHost.field(intro, "mainImage"));
		}
		AppHost.idle(600);
		assertSame(IndexPage.getInstance(), main.getTopPage());
		shows(Screens.tab(PageLoader.PAGE_SHARE_HOME), "线上课程，共一节");

		Object bar = AppHost.field(IndexPage.getInstance(), "navigationBar");
		press(bar, "starButton");
		shows(Screens.tab(PageLoader.PAGE_STAR_HOME), "城市夜色的故事");
		// a priced story not bought opens in its buy state
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		tap((View) Screens.tab(PageLoader.PAGE_STAR_HOME), "城市夜色的故事");
		shows(main.getTopPage(), "购买即可播放");
		main.popPopupPage();
		press(bar, "mineButton");
		assertTrue(main.getTopPage() instanceof LoginPage);
	}

	/** Search from the meetings tab: hot words, then meetings, lecturers and works found by keyword; the keyword is kept as history. */
	@Test
	public void searchMeetingsUsersAndWorks() {
		AppHost.start();
		Main main = Main.getInstance();
		main.closeAllPopupPage();
		press(Screens.tab(PageLoader.PAGE_SHARE_HOME), "searchButton");
		SearchPage search = (SearchPage) main.getTopPage();
		shows(search, "热门搜索|摄影|手作");

		TextView input = (TextView) AppHost.field(search, "searchInput");
		ViewPager pager = (ViewPager) AppHost.field(search, "viewPager");
		input.setText("夜景");
		press(search, "cancelView");
		shows(search, "线上课程，共一节");
		// a tab chosen searches the typed keyword
		input.setText("林");
		pager.setCurrentItem(1);
		shows(search, "夜景摄影讲师");
		input.setText("夜色");
		pager.setCurrentItem(2);
		shows(search, "城市夜色的故事");
		// a work's row: its title in the bold line, its description in the grey one under it
		shows(search, "城市夜色的故事|一段关于夜拍的故事|");

		main.closePopupPage(search);
		press(Screens.tab(PageLoader.PAGE_SHARE_HOME), "searchButton");
		shows(main.getTopPage(), "历史搜索|夜景");
	}

	/** The works list (PAGE_WORKS_LIST) lists the lecturers' public voice stories. */
	@Test
	public void storyList() {
		AppHost.start();
		Main.getInstance().closeAllPopupPage();
		IPage page = PageLoader.loadPage(PageLoader.PAGE_WORKS_LIST, Main.getInstance().getContext());
		Main.getInstance().popupPage(page, true);
		shows(page, "城市夜色的故事|讲师：林老师");
	}

	/** On the discovery page a logged-out user's tap on 关注 asks for a login and leaves 热门 marked, as the pager shows. */
	@Test
	public void discoveryFollowTabAsksLoginAndStaysOnHot() {
		AppHost.start();
		Main main = Main.getInstance();
		main.closeAllPopupPage();
		HomePage home = new HomePage(main.getContext());
		main.popupPage(home);
		AppHost.idle(100);
		Object indicator = AppHost.field(home, "indicator");
		tap((View) indicator, "关注");
		assertTrue(main.getTopPage() instanceof LoginPage);
		assertEquals(1, ((ViewPager) AppHost.field(home, "viewPager")).getCurrentItem());
		assertEquals(1, AppHost.field(indicator, "curItem"));
	}

	/**
	 * The discovery page (HomePage; no page id or link of the program opens it, so it is popped up
	 * here): hot trends opening their works, the followed users' trends after login, and the users
	 * by classify, whose list opens a user's center.
	 */
	@Test
	public void discoveryLists() {
		AppHost.start();
		Main main = Main.getInstance();
		main.closeAllPopupPage();
		AppHost.login("13800000002", "student123");
		HomePage home = new HomePage(main.getContext());
		main.popupPage(home);
		shows(home, "林老师");
		// the most liked trend first: its work opens
		((ListView) AppHost.field(AppHost.field(home, "hotListLayout"), "listView")).getChildAt(0).performClick();
		AppHost.idle(100);
		shows(main.getTopPage(), "第一课板书");
		main.popPopupPage();

		ViewPager pager = (ViewPager) AppHost.field(home, "viewPager");
		pager.setCurrentItem(0);
		shows(AppHost.field(home, "followListLayout"), "林老师");
		pager.setCurrentItem(2);
		View users = (View) AppHost.field(home, "userListLayout");
		shows(users, "创作者");
		tap(users, "创作者");
		IPage classify = main.getTopPage();
		assertTrue(classify instanceof UserClassifyListPage);
		shows(classify, "阿杰");
		tap((View) classify, "阿杰");
		assertTrue(main.getTopPage() instanceof UserCenterPage);
		shows(main.getTopPage(), "手作达人");
	}
}
