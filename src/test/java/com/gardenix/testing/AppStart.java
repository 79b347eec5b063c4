package com.gardenix.testing;

import android.view.View;

import com.gardenix.framework.IPage;
import com.gardenix.xiake.pro.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start for a person (README): runs Supe under Robolectric with the stand-in servers, lets it settle,
 * and prints the page stack and the visible texts of the top page — a first run, then a later one.
 * Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		AppHost.start();
		show("first run");
		AppHost.idle(3500);
		show("first run, settled");
		AppHost.restart();
		show("later run");
		AppHost.idle(3500);
		show("later run, settled");
	}

	private static void show(String when) {
		Main main = Main.getInstance();
		StringBuilder stack = new StringBuilder();
		View top = null;
		for (int i = 0; i < main.getChildCount(); i++) {
			View page = main.getChildAt(i);
			if (page instanceof IPage) {
				stack.append(top == null ? "" : " > ").append(page.getClass().getSimpleName());
				top = page;
			}
		}
		String topTexts = AppHost.texts(top);
		System.out.println("== " + when + "\n   pages: " + stack + "\n   top page shows: " + (topTexts.isEmpty() ? "(pictures only)" : topTexts)
				+ "\n   home page shows: " + AppHost.texts(main.getChildAt(0)));
	}
}
