package com.gardenix.common.adv;

import static com.gardenix.home.Screens.press;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gardenix.framework.IPage;
import com.gardenix.home.Screens;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.Main;

import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In a class of its own: the app of an earlier test method in the same JVM could take the ad first. */
@RunWith(RobolectricTestRunner.class)
public class AdvPopupPageTest {

	/** A new process of the app: AdvConfigure's memory of this process (ads shown, list read) starts over. */
	private static void newProcessForAds() throws Exception {
		Field initialized = AdvConfigure.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(null, false);
		Field usedKeys = AdvConfigure.class.getDeclaredField("usedKeys");
		usedKeys.setAccessible(true);
		((Collection<?>) usedKeys.get(null)).clear();
	}

	/** The home ad pops up once its image is downloaded; closed, it does not come back in the next run. */
	@Test
	public void homeAdvertShowsOnce() throws Exception {
		newProcessForAds();
		AppHost.start();
		IPage ad = Screens.homeAd();
		assertTrue(((View) AppHost.field(ad, "imageView")).getBackground() != null);
		press(ad, "closeButton");

		newProcessForAds();
		AppHost.start();
		Main.getInstance().closeAllPopupPage();
		Object bar2 = AppHost.field(IndexPage.getInstance(), "navigationBar");
		AppHost.idle(1000);
		press(bar2, "starButton");
		press(bar2, "shareButton");
		assertSame(IndexPage.getInstance(), Main.getInstance().getTopPage());
	}
}
