// Stand-in for the MagicWindow deep-link SDK (com.zxinsight), which no registry here serves.
// Replaces com.zxinsight.Session, the SDK's usage-session tracking. With no analytics service here it
// counts the app's sessions itself: setAutoSession follows the Application's activities, a session
// starts when the first activity resumes and ends when the last one stops or the process is killed;
// each start and end is logged.
package com.zxinsight;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

public class Session {
	private static final String TAG = "MWSession";

	private static boolean autoSession;
	private static int started;
	private static long sessionStart;

	public static synchronized void setAutoSession(Application application) {
		if (autoSession) {
			return;
		}
		autoSession = true;
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				synchronized (Session.class) {
					started++;
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
				onResume(activity);
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				synchronized (Session.class) {
					started--;
					if (started <= 0) {
						started = 0;
						end("background");
					}
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** Starts a session if none is open. */
	public static synchronized void onResume(Context context) {
		if (sessionStart == 0) {
			sessionStart = SystemClock.elapsedRealtime();
			Log.d(TAG, "session start: " + context.getClass().getName());
		}
	}

	public static synchronized void onKillProcess() {
		end("process killed");
	}

	private static void end(String why) {
		if (sessionStart != 0) {
			Log.d(TAG, "session end (" + why + ") after " + (SystemClock.elapsedRealtime() - sessionStart) + " ms");
			sessionStart = 0;
		}
	}
}
