package com.gardenix.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.gardenix.common.mqttchat.GroupManager;
import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.home.Screens;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	private static void type(Object page, String field, String text) {
		((TextView) AppHost.field(page, field)).setText(text);
	}

	private static void press(Object page, String field) {
		((View) AppHost.field(page, field)).performClick();
	}

	private static void until(String what, AppHost.Condition c) {
		assertTrue(what, AppHost.idleUntil(c, 10000));
	}

	private static String codeFor(final String phone) {
		until("code for " + phone, new AppHost.Condition() {
			public boolean holds() {
				return ApiServer.lastCode(phone) != null;
			}
		});
		return ApiServer.lastCode(phone);
	}

	/** a gallery picture */
	private static String picture() {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
		Bitmap bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff417505);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return file.getPath();
	}

	private static final AppHost.Condition LOGGED_OUT = new AppHost.Condition() {
		public boolean holds() {
			return !Configure.isLogin();
		}
	};

	private static final AppHost.Condition LOGGED_IN = new AppHost.Condition() {
		public boolean holds() {
			return Configure.isLogin();
		}
	};

	/**
	 * Register with the printed code and fill the welcome page (nickname, avatar upload); log
	 * out, reset the password with a new printed code, log out and log in with the new password:
	 * the nickname saved comes back with the login.
	 */
	@Test
	public void registerResetPasswordAndLogIn() {
		AppHost.start();
		final Main main = Main.getInstance();
		main.closeAllPopupPage(); // the intro
		main.openLoginPage();
		AppHost.idle(50);
		press(main.getTopPage(), "bottomRegisterTab");
		AppHost.idle(50);
		IPage register = main.getTopPage();
		assertTrue(register instanceof RegisterPage);
		String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L);
		type(register, "phoneEdit", phone);
		press(register, "getCodeButton");
		type(register, "codeEdit", codeFor(phone));
		type(register, "passwordEdit", "garden12");
		press(register, "submitButton");
		until("registered", new AppHost.Condition() {
			public boolean holds() {
				return main.getTopPage() instanceof RegisterSuccessPage;
			}
		});
		String uid = Configure.getLoginUid();
		assertEquals(phone, Configure.getLoginPhoneNum());

		// the welcome page: a nickname and an avatar from the gallery, cropped and uploaded
		final IPage welcome = main.getTopPage();
		type(welcome, "nicknameEdit", "夜行者");
		press(welcome, "avatarView");
		Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
		PhotoPickerPage picker = (PhotoPickerPage) main.getTopPage();
		ImageStore.ImageInfo photo = new ImageStore.ImageInfo();
		photo.image = picture();
		((PhotoPickerPage.OnChooseImageListener) AppHost.field(picker, "chooseListener")).onChoose(new ImageStore.ImageInfo[] {photo});
		AppHost.idle(100);
		press(main.getTopPage(), "okButton"); // the crop page
		final View camera = (View) AppHost.field(welcome, "cameraIcon");
		until("avatar uploaded", new AppHost.Condition() {
			public boolean holds() {
				return camera.getVisibility() == View.GONE;
			}
		});
		press(welcome, "submitButton");
		until("saved", new AppHost.Condition() {
			public boolean holds() {
				return main.getTopPage() != welcome;
			}
		});

		main.logout(uid, Configure.getLoginToken());
		until("logged out", LOGGED_OUT);

		main.openLoginPage();
		AppHost.idle(50);
		press(main.getTopPage(), "forgotPasswordButton");
		AppHost.idle(50);
		IPage reset = main.getTopPage();
		assertTrue(reset instanceof ResetPasswordPage);
		press(reset, "getCodeButton");
		type(reset, "codeEdit", codeFor(phone));
		type(reset, "passwordEdit", "garden34");
		press(reset, "submitButton");
		until("reset", LOGGED_IN);
		assertEquals(uid, Configure.getLoginUid());

		main.logout(uid, Configure.getLoginToken());
		until("logged out", LOGGED_OUT);
		AppHost.login(phone, "garden34");
		assertEquals(uid, Configure.getLoginUid());
		assertEquals("夜行者", Configure.getNickname());
		// Main.onLogin hands the user to the push service
		assertEquals(uid, RuntimeEnvironment.getApplication().getSharedPreferences("supepush", Context.MODE_MULTI_PROCESS).getString("deviceID", null));
	}

	/** A fresh start with the WeChat client installed, on the login page. */
	private static IPage loginPageWithWeChat() {
		AppHost.start();
		Main main = Main.getInstance();
		main.closeAllPopupPage();
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
		main.openLoginPage();
		AppHost.idle(50);
		return main.getTopPage();
	}

	/**
	 * WeChat sign-in: the stand-in answers "cancelled" by itself; when the WeChat client approves
	 * with the sample code, the student is logged in and Main.onLogin loads the group list and
	 * connects the chat.
	 */
	@Test
	public void weChatLogin() {
		IPage login = loginPageWithWeChat();

		press(login, "weixinButton");
		Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Robolectric.buildActivity(WXEntryActivity.class, answer).create();
		AppHost.idle(300);
		assertFalse(Configure.isLogin());

		press(login, "weixinButton");
		answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		answer.putExtra("wxstub.errCode", 0).putExtra("wxstub.code", "wx-sample-code-10002");
		Robolectric.buildActivity(WXEntryActivity.class, answer).create();
		until("logged in", LOGGED_IN);
		assertEquals("10002", Configure.getLoginUid());
		until("group list", new AppHost.Condition() {
			public boolean holds() {
				return GroupManager.getInstance().getGroupData("5001") != null;
			}
		});
		until("chat connected", new AppHost.Condition() {
			public boolean holds() {
				return MQTTChat.getInstance().isConnected();
			}
		});
	}

	/**
	 * A mistyped password, then WeChat sign-in as another user: the number typed for the failed
	 * attempt is not saved as the WeChat user's phone number.
	 */
	@Test
	public void weChatLoginAfterAFailedPasswordKeepsNoTypedNumber() {
		IPage login = loginPageWithWeChat();

		type(login, "phoneEdit", "13800000001");
		type(login, "passwordEdit", "wrong123");
		press(login, "loginButton");
		until("login refused", new AppHost.Condition() {
			public boolean holds() {
				return ShadowToast.shownToastCount() > 0;
			}
		});

		press(login, "weixinButton");
		Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		answer.putExtra("wxstub.errCode", 0).putExtra("wxstub.code", "wx-sample-code-10002");
		Robolectric.buildActivity(WXEntryActivity.class, answer).create();
		until("logged in", LOGGED_IN);
		assertEquals("10002", Configure.getLoginUid());
		assertFalse("13800000001".equals(Configure.getLoginPhoneNum()));
	}

	/**
	 * A token run out while plain HTTP is down: the star tab's load refreshes it over HTTPS, its
	 * retry shows the showcase and the student stays logged in.
	 */
	@Test
	public void expiredTokenIsRefreshedOverHttps() {
		AppHost.start();
		Main.getInstance().closeAllPopupPage();
		AppHost.login("13800000002", "student123");
		final String token = Configure.getLoginToken();
		AppHost.stopPlainHttp();
		ApiServer.expireTokens("10002");

		IndexPage.getInstance().switchTo(IndexPage.BottomNavigationBar.CHOOSE_STAR_HOME);
		until("token refreshed", new AppHost.Condition() {
			public boolean holds() {
				return !token.equals(Configure.getLoginToken());
			}
		});
		IPage star = Screens.tab(PageLoader.PAGE_STAR_HOME);
		Screens.shows(star, "网络不给力，点击重试");
		Screens.tap((View) star, "网络不给力，点击重试");
		Screens.shows(star, "城市夜色的故事");
		assertTrue(Configure.isLogin());
		ApiServer.stop(); // plain HTTP back: the other cases start from data.json again
	}
}
