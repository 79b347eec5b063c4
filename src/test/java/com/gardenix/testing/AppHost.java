package com.gardenix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardenix.common.mqttchat.PushService;
import com.gardenix.framework.IPage;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.mine.resource.upload.ResourceTransferService;
import com.gardenix.request.RequestContoller;
import com.gardenix.services.xiakeappupdate.AppUpdateService;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.Supe;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongToIntFunction;

import server.ApiServer;

/**
 * Test support: hosts the program the way Android would under Robolectric. It starts the stand-in
 * servers, runs the app's services in-process (Robolectric neither creates a started service nor
 * hands bindService a binder by itself), launches Supe and lets the main looper run.
 */
public final class AppHost {
	private static final Class<?>[] SERVICES = {ResourceTransferService.class, PushService.class, AppUpdateService.class};
	private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private static ActivityController<Supe> activity;
	/**
	 * PushService lives in its own process (":push"); in this JVM it would share MQTTChat's singleton with Main,
	 * so its start commands wait until a test, playing that process, asks for them.
	 */
	private static boolean pushProcess;
	private static final java.util.List<Intent> pushCommands = new java.util.ArrayList<Intent>();

	private AppHost() {
	}

	/** Starts the API stand-in and Supe; returns the activity with Main on it. */
	public static Supe start() {
		ApiServer.ensureStarted();
		// a new process: the app's singletons of an earlier test in this JVM must not carry its services over
		resetStatic(ResourceTransferClient.class, "instance");
		resetStatic(RequestContoller.class, "mRequestContoller");
		running.clear();
		pushProcess = false;
		pushCommands.clear();
		Application app = RuntimeEnvironment.getApplication();
		// a device grants the manifest's permissions at install (target SDK 22) and has its storage mounted
		shadowOf(app).grantPermissions(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sdcard = Environment.getExternalStorageDirectory();
		LongToIntFunction blocks = bytes -> (int) Math.min(bytes / ShadowStatFs.BLOCK_SIZE, Integer.MAX_VALUE);
		ShadowStatFs.registerStats(sdcard, blocks.applyAsInt(sdcard.getTotalSpace()), blocks.applyAsInt(sdcard.getFreeSpace()), blocks.applyAsInt(sdcard.getUsableSpace()));
		for (Class<?> c : SERVICES) {
			Intent intent = new Intent(app, c);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service(c).get().onBind(intent));
		}
		return launch();
	}

	/** Starts Supe again, as a person does after leaving the app: the running one is finished first. */
	public static Supe restart() {
		activity.pause().stop().destroy();
		idle(100);
		return launch();
	}

	private static Supe launch() {
		activity = Robolectric.buildActivity(Supe.class).setup();
		idle(100);
		return activity.get();
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> service(Class<?> c) {
		ServiceController<? extends Service> sc = running.get(c);
		if (sc == null) {
			sc = Robolectric.buildService((Class<? extends Service>) c).create();
			running.put(c, sc);
		}
		return sc;
	}

	/** Runs the main looper for ms, handing each started-service intent to its service, as the system would. */
	public static void idle(long ms) {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + ms;
		do {
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				for (Class<?> c : SERVICES) {
					if (started.getComponent() != null && c.getName().equals(started.getComponent().getClassName())) {
						if (c == PushService.class) {
							// Robolectric lists bindService's intent too (PushMsgClient's, the one without an action):
							// the system hands a service only what startService sent
							if (started.getAction() != null) {
								pushCommands.add(started);
							}
						} else {
							service(c).get().onStartCommand(started, 0, 1);
						}
					}
				}
			}
			while (pushProcess && !pushCommands.isEmpty()) {
				service(PushService.class).get().onStartCommand(pushCommands.remove(0), 0, 1);
			}
			runMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Runs the main looper's tasks due within the next 10 ms, as ShadowLooper.idleMainLooper(10 ms) would, and the frames
	 * they lead to, but not frame after frame for ever: Robolectric moves the clock a frame on for each frame asked for,
	 * so a task that posts itself for the next frame (AbsListView's PositionScroller does until it has scrolled) kept
	 * idleMainLooper running; a pass runs at most 100 ms of frames, and such a task goes on in later passes, as on
	 * Android, where it runs once a frame.
	 */
	private static void runMainLooper() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long until = SystemClock.uptimeMillis() + 10;
		for (Duration next; !(next = looper.getNextScheduledTaskTime()).isZero()
				&& next.toMillis() <= Math.max(until, Math.min(SystemClock.uptimeMillis(), until + 100));) {
			looper.runOneTask();
		}
		SystemClock.setCurrentTimeMillis(until);
	}

	/** From now on PushService's start commands run, as its own process would once the app's has ended. */
	public static void startPushProcess() {
		pushProcess = true;
	}

	/** The app's process runs again (a new one): PushService's start commands wait, as they would in its own process. */
	public static void endPushProcess() {
		pushProcess = false;
	}

	/** Idles until the condition holds or timeoutMs passes; returns whether it holds. */
	public static boolean idleUntil(Condition condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle(20);
		}
		return true;
	}

	public interface Condition {
		boolean holds();
	}

	/** Logs in through the app's LoginPage, as a person does: Main opens it, the fields are typed, login is pressed. */
	public static void login(String phone, String password) {
		Main main = Main.getInstance();
		main.openLoginPage();
		idle(50);
		IPage page = main.getTopPage();
		((TextView) field(page, "phoneEdit")).setText(phone);
		((TextView) field(page, "passwordEdit")).setText(password);
		((View) field(page, "loginButton")).performClick();
		if (!idleUntil(new Condition() {
			public boolean holds() {
				return Configure.isLogin();
			}
		}, 10000)) {
			throw new AssertionError("login failed for " + phone);
		}
		idle(100);
	}

	private static void resetStatic(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A private field of a page or view, for typing into it and pressing it as a person would. */
	/** Stops the API stand-in's plain HTTP listener: from then on only HTTPS reaches it (ApiServer.stop() starts over with both). */
	public static void stopPlainHttp() {
		((HttpServer) field(ApiServer.get(), "http")).stop(0);
	}

	public static Object field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name + " in " + owner.getClass());
	}

	/** Every text shown under a view, in tree order, joined by '|'. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}
}
