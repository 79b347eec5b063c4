/*
 * Robolectric tests that run the meeting screens inside the full app host and read back the texts
 * they show. Each test calls AppHost.start and then reaches pages in one of two ways: by in-app
 * link (openInApp with a page id and an optional key and value) or through the home and mine tabs.
 * Popups are pushed on and popped off Main's page stack. Asynchronous loads are waited out with
 * AppHost.idle, or with idleUntil and a 10 000 ms limit. The last test drives UpdateLoader
 * directly on plain ImageViews rather than through a page.
 */
package com.gardenix.metting;

import static com.gardenix.home.Screens.hides;
import static com.gardenix.home.Screens.openInApp;
import static com.gardenix.home.Screens.press;
import static com.gardenix.home.Screens.shows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.gardenix.common.login.NewUser;
import com.gardenix.common.webview.WebViewPage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.home.Screens;
import com.gardenix.mine.MeetingListPage;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {

	/**
	 * A new account joins the free online meeting and shows among its joined meetings; buying the
	 * paid one opens the payment stand-in, which stays unpaid, so the meeting stays unbought.
	 */
	@Test
	public void newUserJoinsFreeMeetingAndPaidOneStaysUnpaid() {
		AppHost.start();
		// A newly registered account has joined nothing yet, which is what lets the check on the
		// joined list below expect only the free meeting.
		NewUser.register();
		IPage home = Screens.tab(PageLoader.PAGE_SHARE_HOME);
		shows(home, "线上课程，共一节");

		IPage detail = openInApp("1330040", "share_id", "3001");
		shows(detail, "免费报名");
		// The share popup is pushed above the detail page and popped again, so the next press
		// still reaches the detail page's own sign-up button.
		press(detail, "topShareButton");
		shows(Main.getInstance().getTopPage(), "主讲人:林老师");
		Main.getInstance().popPopupPage();
		press(detail, "signUpButton");
		// The same sign-up button now reads 进入课堂, so joining the free meeting took effect without
		// any payment step.
		shows(detail, "进入课堂");

		// Every popup is cleared so the bottom bar's mine tab becomes the visible page, and the
		// short idle lets the tab switch settle before its page is looked up.
		Main.getInstance().closeAllPopupPage();
		IndexPage.getInstance().switchTo(IndexPage.BottomNavigationBar.CHOOSE_MINE);
		AppHost.idle(300);
		IPage mine = Screens.tab(PageLoader.PAGE_MINE);
		press(mine, "joinMeetingItem");
		IPage joined = Main.getInstance().getTopPage();
		assertTrue(joined instanceof MeetingListPage);
		shows(joined, "线上课程，共一节");
		// The offline workshop's location text must be absent, so the joined list holds the online
		// meeting alone.
		assertFalse(AppHost.texts((View) joined).contains("地点见课程介绍"));

		detail = openInApp("1330040", "share_id", "3002");
		shows(detail, "立即购买");
		press(detail, "signUpButton");
		// Pressing buy on the paid meeting is expected to push the payment WebViewPage within 10
		// 000 ms; the loop idles until it is on top.
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return Main.getInstance().getTopPage() instanceof WebViewPage;
			}
		}, 10000));
		// Popping twice removes the payment page and the page under it. Reopening 3002 then still
		// offers 立即购买, so the unpaid visit recorded no purchase.
		Main.getInstance().popPopupPage();
		Main.getInstance().popPopupPage();
		detail = openInApp("1330040", "share_id", "3002");
		shows(detail, "立即购买");
	}

	/** The filter page narrows the online list by classify; the offline tab lists the workshop. */
	@Test
	public void filterNarrowsTheMeetingList() {
		AppHost.start();
		Main.getInstance().closeAllPopupPage();
		IPage home = Screens.tab(PageLoader.PAGE_SHARE_HOME);
		shows(home, "线上课程，共一节");
		// Picking the 手作 classify and confirming must hide the online meeting on the home page, so
		// the filter narrows the list rather than only marking a choice.
		press(home, "filterButton");
		IPage filter = Main.getInstance().getTopPage();
		assertTrue(filter instanceof MeetingFilterPage);
		Screens.tap((View) filter, "手作");
		press(filter, "okButton");
		hides(home, "线上课程，共一节");

		((ViewPager) AppHost.field(home, "viewPager")).setCurrentItem(1);
		shows(home, "地点见课程介绍");
	}

	/** The lecturers' treasure list shows each lecturer with the paid works they sell. */
	@Test
	public void professionalsTreasures() {
		AppHost.start();
		Main.getInstance().closeAllPopupPage();
		IPage page = openInApp("1330042");
		assertTrue(page instanceof ProfessionalsTreasures);
		shows(page, "林老师|夜景摄影讲师|城市夜色的故事");
	}

	/** List pictures (UpdateLoader): the placeholder at once, the downloaded picture when it arrives, from memory the next time. */
	@Test
	public void listPicturesLoadIntoRows() {
		AppHost.start();
		Context context = Main.getInstance().getContext();
		// A 4×4 placeholder lets the wait below tell it apart from the real picture by width
		// alone.
		Bitmap placeholder = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		String url = "https://media.example/files/sample/meeting_clay.png";
		UpdateLoader loader = new UpdateLoader();
		final ImageView row = new ImageView(context);
		loader.into(row, placeholder, url, 360);
		// Right after into returns, the row already shows this very placeholder bitmap, before any
		// download.
		assertSame(placeholder, ((BitmapDrawable) row.getDrawable()).getBitmap());
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth() > 4;
			}
		}, 10000));
		// A second ImageView for the same url must get the identical Bitmap instance, so it comes
		// from memory and is not decoded again.
		ImageView next = new ImageView(context);
		loader.into(next, placeholder, url, 360);
		assertSame(((BitmapDrawable) row.getDrawable()).getBitmap(), ((BitmapDrawable) next.getDrawable()).getBitmap());
	}
}
