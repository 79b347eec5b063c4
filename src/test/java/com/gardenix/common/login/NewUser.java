/*
 * Registers a fresh account by driving the login page's register tab through fields read by
 * reflection, then returns the uid that Configure holds once registration is done. The
 * verification code comes from the test ApiServer instead of a message to the phone. Each of the
 * two waits gives up after 10 s and fails the calling test through assertTrue.
 */
package com.gardenix.common.login;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.gardenix.framework.IPage;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;

import server.ApiServer;

/** Test support: a new account registered through RegisterPage with the code the server printed; it stays logged in. */
public final class NewUser {
	private NewUser() {
	}

	/** Returns the new user's id; all popups are closed afterwards. */
	public static String register() {
		final Main main = Main.getInstance();
		// Popups are closed first so that the login page opened next is the top page whose fields
		// are read.
		main.closeAllPopupPage();
		main.openLoginPage();
		AppHost.idle(50);
		((View) AppHost.field(main.getTopPage(), "bottomRegisterTab")).performClick();
		AppHost.idle(50);
		IPage register = main.getTopPage();
		// Builds an 11-digit number from "138" and the last eight decimal digits of nanoTime,
		// zero-padded; e.g. nanoTime 12345678901 gives 45678901 and "13845678901".
		final String phone = "138" + String.format("%08d", System.nanoTime() % 100000000L);
		((TextView) AppHost.field(register, "phoneEdit")).setText(phone);
		((View) AppHost.field(register, "getCodeButton")).performClick();
		// Polls the server until it has recorded a code for this exact phone number.
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return ApiServer.lastCode(phone) != null;
			}
		}, 10000));
		((TextView) AppHost.field(register, "codeEdit")).setText(ApiServer.lastCode(phone));
		((TextView) AppHost.field(register, "passwordEdit")).setText("garden12");
		((View) AppHost.field(register, "submitButton")).performClick();
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return main.getTopPage() instanceof RegisterSuccessPage;
			}
		}, 10000));
		// Closes the success page and any other popups, as the method's contract promises.
		main.closeAllPopupPage();
		AppHost.idle(100);
		return Configure.getLoginUid();
	}
}
