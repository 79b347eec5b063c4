package com.gardenix.xiake.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.home.Screens;
import com.gardenix.metting.MeettingDetailPage;
import com.gardenix.testing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links the server hands out open the app's own pages (Link reads type inner_app, pid and the page's params). */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	/** A row of the home's meetings tab opens that meeting's page through the row's link. */
	@Test
	public void meetingRowOpensItsPage() {
		AppHost.start();
		Main.getInstance().closeAllPopupPage();
		IPage home = Screens.tab(PageLoader.PAGE_SHARE_HOME);
		Screens.shows(home, "线上课程，共一节");
		Screens.tap((View) home, "线上课程，共一节");
		IPage top = Main.getInstance().getTopPage();
		assertTrue(String.valueOf(top), top instanceof MeettingDetailPage);
		assertEquals("3001", AppHost.field(top, "shareId"));
		Screens.shows(top, "三脚架、快门与光");
	}
}
