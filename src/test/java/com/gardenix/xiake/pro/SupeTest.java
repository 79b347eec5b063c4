/*
 * Tests Supe as AppHost starts it: Main is the content view's first child and shows the home page.
 * A first run puts the intro popup over the home page. Popups stack above the intro and can be
 * closed and popped. On the home page, one back press only warns, and a second one finishes the
 * activity.
 */
package com.gardenix.xiake.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardenix.framework.BasePage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.testing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SupeTest {

    @Test
    public void startShowsHomePageAndPopupsStackAboveIt() {
        Supe activity = AppHost.start();
        Main main = Main.getInstance();
        // Main must be the first child of the activity's content view.
        assertSame(main, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(PageLoader.PAGE_INDEX, main.getCurrentPage());
        assertSame(main, ((View) IndexPage.getInstance()).getParent());
        // a first run shows the intro over the home page
        assertTrue(main.getTopPage() instanceof IntroPage);

        BasePage page = new BasePage(activity);
        main.popupPage(page, true);
        assertSame(page, main.getTopPage());
        main.closePopupPage(page);
        assertTrue(main.getTopPage() instanceof IntroPage);
        // The closed page is checked as detached only after 400 ms of main-looper time have run.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertNull(page.getParent());

        // Popping the intro leaves the home page itself on top.
        main.popPopupPage();
        assertSame(IndexPage.getInstance(), main.getTopPage());
        // the device's storage is there: no warning about it
        AppHost.idle(1000);
        // AppHost.start registered mounted storage, so no toast should appear after a second of
        // idling.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void backOnHomePageAsksBeforeExiting() {
        Supe activity = AppHost.start();
        // on the home page, with the intro closed
        Main.getInstance().closeAllPopupPage();
        assertSame(IndexPage.getInstance(), Main.getInstance().getTopPage());

        // The first press shows the exit warning and keeps the activity; only the second press
        // finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("再按一次返回键将退出应用", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
