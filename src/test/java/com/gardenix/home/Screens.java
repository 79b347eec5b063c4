package com.gardenix.home;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardenix.common.adv.AdvPopupPage;
import com.gardenix.framework.IPage;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.Link;
import com.gardenix.xiake.pro.Main;

import java.util.HashMap;
import java.util.Map;

/** Test support for the screens: waiting for texts, pressing views as a person would, opening pages by link. */
public final class Screens {
	private Screens() {
	}

	/** The view shows the text within 10 s (loads run on the app's request threads). */
	public static void shows(final Object page, final String text) {
		boolean shown = AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return AppHost.texts((View) page).contains(text);
			}
		}, 10000);
		assertTrue(text + " not in " + AppHost.texts((View) page), shown);
	}

	/** The view stops showing the text within 10 s. */
	public static void hides(final Object page, final String text) {
		boolean gone = AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return !AppHost.texts((View) page).contains(text);
			}
		}, 10000);
		assertTrue(text + " still in " + AppHost.texts((View) page), gone);
	}

	/** Presses the view held in the owner's field. */
	public static void press(Object owner, String field) {
		((View) AppHost.field(owner, field)).performClick();
		AppHost.idle(50);
	}

	/** Presses the nearest clickable view around the first visible text that reads exactly so. */
	public static void tap(View root, String text) {
		View v = find(root, text);
		assertTrue("no " + text + " in " + AppHost.texts(root), v != null);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		AppHost.idle(50);
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Opens a page as a link of type inner_app does: Main.openLink loads the pid and hands the values to setParams. */
	public static IPage openInApp(String pid, String... kv) {
		Link link = new Link("");
		link.type = "inner_app";
		link.values = new HashMap<String, String>();
		link.values.put("pid", pid);
		for (int i = 0; i < kv.length; i += 2) {
			link.values.put(kv[i], kv[i + 1]);
		}
		Main.getInstance().openLink(link);
		return Main.getInstance().getTopPage();
	}

	/** The home ad, which pops up over the home once its picture is in (a change of tab lets it). */
	public static IPage homeAd() {
		final Main main = Main.getInstance();
		main.closeAllPopupPage();
		final Object bar = AppHost.field(IndexPage.getInstance(), "navigationBar");
		assertTrue("no home ad", AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				press(bar, "starButton");
				press(bar, "shareButton");
				return main.getTopPage() instanceof AdvPopupPage;
			}
		}, 10000));
		return main.getTopPage();
	}

	/** The home's tab page of that id (loaded once chosen). */
	@SuppressWarnings("unchecked")
	public static IPage tab(int pid) {
		return ((Map<Integer, IPage>) AppHost.field(IndexPage.getInstance(), "pages")).get(pid);
	}
}
