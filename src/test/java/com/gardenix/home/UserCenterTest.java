package com.gardenix.home;

import static com.gardenix.home.Screens.openInApp;
import static com.gardenix.home.Screens.press;
import static com.gardenix.home.Screens.shows;
import static com.gardenix.home.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gardenix.common.login.NewUser;
import com.gardenix.common.webview.WebViewPage;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.msgs.ChatPage;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.Main;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

	/**
	 * A new account opens a maker's user center; chatting asks to follow first, and the follow
	 * shows in the maker's fans on the next read, until unfollowed.
	 */
	@Test
	public void followBeforeChatShowsInFans() {
		AppHost.start();
		NewUser.register();
		String me = Configure.getNickname();
		Main main = Main.getInstance();
		IPage center = openInApp("1330007", "userId", "10003");
		shows(center, "阿杰");
		shows(center, "手作达人");

		press(center, "chatButton");
		IPage popup = main.getTopPage();
		assertTrue(popup instanceof FollowPopupPage);
		shows(popup, "要先关注才能和Ta私聊哦！");
		press(popup, "followButton");
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return Main.getInstance().getTopPage() instanceof ChatPage;
			}
		}, 10000));
		main.popPopupPage();
		main.popPopupPage();
		AppHost.idle(400);

		press(AppHost.field(center, "headerView"), "fansStat");
		IPage fans = main.getTopPage();
		assertTrue(fans instanceof FollowAndFansListPage);
		shows(fans, me);
		main.popPopupPage();
		AppHost.idle(400);

		press(center, "followButton");
		AppHost.idle(300);
		press(AppHost.field(center, "headerView"), "fansStat");
		fans = main.getTopPage();
		shows(fans, "林老师");
		assertFalse(AppHost.texts((View) fans).contains(me));
	}

	/** A fans list pulled to refresh after its last fan left shows no one any more. */
	@Test
	public void fansListRefreshedAfterLastFanLeft() {
		AppHost.start();
		Main main = Main.getInstance();
		main.closeAllPopupPage();
		// 林老师 is the only fan of 阿杰
		AppHost.login("13800000001", "lecturer123");
		IPage center = openInApp("1330007", "userId", "10003");
		shows(center, "手作达人");
		press(AppHost.field(center, "headerView"), "fansStat");
		IPage fans = main.getTopPage();
		View fansList = (View) ((Object[]) AppHost.field(fans, "pages"))[1];
		shows(fansList, "林老师");

		press(center, "followButton");
		AppHost.idle(300);
		((PullToRefreshLayout.OnRefreshListener) AppHost.field(fansList, "refreshListener")).onRefresh();
		Screens.hides(fansList, "林老师");
	}

	/** A lecturer's user center lists the lecturer's meetings, albums and the appraisals of the works. */
	@Test
	public void lecturerMeetingsAlbumsAndAppraisals() {
		AppHost.start();
		Main.getInstance().closeAllPopupPage();
		IPage center = openInApp("1330007", "userId", "10001");
		shows(center, "地点见课程介绍");
		tap((View) center, "私货");
		shows(center, "课堂板书");
		tap((View) center, "评价");
		shows(center, "讲得很清楚");
	}

	/** The own profile edited and saved shows in the user center on the next read. */
	@Test
	public void editedProfileShowsOnNextRead() {
		AppHost.start();
		String uid = NewUser.register();
		IPage center = openInApp("1330007", "userId", uid);
		shows(center, "ID:" + uid);
		press(center, "editButton");
		IPage edit = Main.getInstance().getTopPage();
		assertTrue(edit instanceof PersonalEditPage);
		((TextView) AppHost.field(edit, "introEdit")).setText("周末去拍星空");
		press(edit, "saveButton");
		shows(center, "周末去拍星空");
	}

	/**
	 * Publishing from the star tab sends a non-lecturer to apply as a lecturer (a web form); a
	 * lecturer's background opens the appraisal score.
	 */
	@Test
	public void applyLecturerAndAppraisalScore() {
		AppHost.start();
		Main main = Main.getInstance();
		main.closeAllPopupPage();
		AppHost.login("13800000002", "student123");
		IndexPage.getInstance().switchTo(IndexPage.BottomNavigationBar.CHOOSE_STAR_HOME);
		AppHost.idle(100);
		press(Screens.tab(PageLoader.PAGE_STAR_HOME), "publishButton");
		IPage apply = main.getTopPage();
		assertTrue(apply instanceof ApplyLecturerPage);
		press(apply, "lecturerButton");
		assertTrue(main.getTopPage() instanceof WebViewPage);

		main.closeAllPopupPage();
		main.logout("10002", Configure.getLoginToken());
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return !Configure.isLogin();
			}
		}, 10000));
		AppHost.login("13800000001", "lecturer123");
		IndexPage.getInstance().switchTo(IndexPage.BottomNavigationBar.CHOOSE_MINE);
		final IPage mine = Screens.tab(PageLoader.PAGE_MINE);
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return ((View) AppHost.field(mine, "lecturerItem")).getVisibility() == View.VISIBLE;
			}
		}, 10000));
		press(mine, "lecturerItem");
		press(main.getTopPage(), "appraiseItem");
		shows(main.getTopPage(), "综合评分");
		shows(main.getTopPage(), "5.0");
	}

	/** The learning page shows the user's learning counts and joined meetings from the server. */
	@Test
	public void learningState() {
		AppHost.start();
		Main main = Main.getInstance();
		main.closeAllPopupPage();
		AppHost.login("13800000002", "student123");
		PersonLearningPage page = new PersonLearningPage(main.getContext());
		main.popupPage(page, true);
		shows(page, "遇见讲师|1");
		shows(page, "线上课程，共一节");
	}

	/**
	 * 立即下载 on the apply page with plain HTTP down: the download page is asked over HTTPS, the
	 * package it leads to is saved and offered for install.
	 */
	@Test
	public void companionAppDownloadedOverHttps() throws Exception {
		File oss = Files.createTempDirectory("oss").toFile();
		System.setProperty("oss.stub.dir", oss.getPath());
		File apk = new File(oss, "xiake/xiake.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), "sample package".getBytes("UTF-8"));
		AppHost.start();
		Main main = Main.getInstance();
		main.closeAllPopupPage();
		ApiServer.get().store.config.getAsJsonObject("app").addProperty("app_url", "https://media.example/files/xiake.apk");
		AppHost.stopPlainHttp();

		// as the star tab opens it when the showcase says an_otherwise "1" (the stand-in's never does)
		ApplyLecturerPage apply = new ApplyLecturerPage(main.getContext());
		apply.setShowDonwloadBar(true);
		main.popupPage(apply);
		tap((View) apply, "立即下载");
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertTrue("no install started", AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return app.peekNextStartedActivity() != null;
			}
		}, 10000));
		Intent install = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("sample package", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
		ApiServer.stop(); // plain HTTP back: the other cases start from data.json again
	}
}
