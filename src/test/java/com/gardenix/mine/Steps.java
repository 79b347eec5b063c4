package com.gardenix.mine;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardenix.framework.IPage;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.Main;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test support for the mine, order, consult, reward and setting screens: what a person does on
 * them (press, type, confirm a dialog) and what they read back.
 */
public final class Steps {
	private Steps() {
	}

	public static IPage top() {
		return Main.getInstance().getTopPage();
	}

	/** The mine tab, as the bottom bar opens it. */
	public static MinePage mine() {
		Main.getInstance().openHomePage(4);
		Map<?, ?> pages = (Map<?, ?>) AppHost.field(IndexPage.getInstance(), "pages");
		final MinePage mine = (MinePage) pages.get(1330005);
		AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return AppHost.texts(mine).contains("ID:" + Configure.getLoginUid());
			}
		}, 10000);
		return mine;
	}

	/** Presses the view held in a field of a page or view and lets the app work. */
	public static void press(Object owner, String field) {
		((View) AppHost.field(owner, field)).performClick();
		AppHost.idle(300);
	}

	public static void type(Object owner, String field, String text) {
		((TextView) AppHost.field(owner, field)).setText(text);
	}

	/** Idles until the top page shows the text. */
	public static boolean shows(final String text) {
		return AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return AppHost.texts((View) top()).contains(text);
			}
		}, 10000);
	}

	/** The views of a class (by simple name) under a view, in tree order. */
	public static List<View> find(View v, String simpleName) {
		List<View> out = new ArrayList<View>();
		collect(v, simpleName, out);
		return out;
	}

	private static void collect(View v, String simpleName, List<View> out) {
		if (v.getClass().getSimpleName().equals(simpleName)) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), simpleName, out);
			}
		}
	}

	/** The row of that class whose texts hold the text. */
	public static View row(View page, String simpleName, String text) {
		for (View v : find(page, simpleName)) {
			if (AppHost.texts(v).contains(text)) {
				return v;
			}
		}
		throw new AssertionError("no " + simpleName + " showing " + text + " in " + AppHost.texts(page));
	}

	/** The texts of the dialog last shown. */
	public static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null ? "" : AppHost.texts(d.getWindow().getDecorView());
	}

	/** Presses the positive button of the app's AlertDialog last shown. */
	public static void confirm() {
		press(ShadowDialog.getLatestDialog(), "positiveButton");
	}

	/** The text of the last toast (the app's own toasts carry it in their view). */
	public static String toast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return "";
		}
		return t.getView() instanceof TextView ? ((TextView) t.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** Logs out through Main as the settings page does, then logs in as another person. */
	public static void switchUser(String phone, String password) {
		Main.getInstance().logout(Configure.getLoginUid(), Configure.getLoginToken());
		AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return !Configure.isLogin();
			}
		}, 10000);
		AppHost.login(phone, password);
	}
}
