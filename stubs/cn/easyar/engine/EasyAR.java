// Stand-in for the EasyAR engine (cn.easyar.engine), which no registry here serves.
// Replaces cn.easyar.engine.EasyAR, the engine's entry point. There is no AR engine here: it keeps the
// state the app drives (initialised for an Activity with a licence key, paused or running) and logs it;
// the key is not checked.
package cn.easyar.engine;

import android.app.Activity;
import android.util.Log;

public class EasyAR {
	private static final String TAG = "EasyAR";

	private static Activity activity;
	private static boolean running;

	public static void initialize(Activity activity, String key) {
		EasyAR.activity = activity;
		running = true;
		Log.d(TAG, "initialized for " + activity.getClass().getName());
	}

	public static void onPause() {
		running = false;
		Log.d(TAG, "paused");
	}

	public static void onResume() {
		running = activity != null;
		Log.d(TAG, running ? "resumed" : "resumed before initialize");
	}
}
