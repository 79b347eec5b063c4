package com.gardenix.common.mqttchat;

import android.content.Context;

import com.gardenix.utils.PLog;

import java.io.File;
import java.io.IOException;

/**
 * example:
 *         int interval = WatchDog.INTERVAL_ONE_MINUTE;
 *         WatchDog.watch(context, MyWatchdogService.class, interval);
 *
 *         public static class MyWatchdogService extends IntentService { // Watchdog服务
 *              public MyWatchdogService() {
 *                  super("MyWatchdogService");
 *              }
 *
 *              @Override
 *              protected void onHandleIntent(Intent intent) {
 *                  Log.d("TEST", "***************** MyWatchdogService ****************");
 *              }
 *          }
 */
public class WatchDog {
    private static final String TAG = WatchDog.class.getSimpleName();
    private static final String BIN_DIR_NAME = "bin";
    private static final String WATCHDOG_BIN_NAME = "watchdog";
    public static final int INTERVAL_ONE_MINUTE = 60;
    public static final int INTERVAL_ONE_HOUR = INTERVAL_ONE_MINUTE * 60;

    /**
     * 开启Watchdog服务.
     *
     * @param clazz
     *            Watchdog服务类
     * @param intervalInSec
     *            Watchdog服务启动间隔时间
     */
    private static void start(Context context, Class<?> clazz, int intervalInSec) {
        String appPath = context.getDir(BIN_DIR_NAME, 0).getAbsolutePath() + File.separator + WATCHDOG_BIN_NAME;
        StringBuilder cmd = new StringBuilder();
        cmd.append(appPath);
        cmd.append(" -p ");
        cmd.append(context.getPackageName());
        cmd.append(" -s ");
        cmd.append(clazz.getName());
        cmd.append(" -t ");
        cmd.append(intervalInSec);

        try {
            Process p = Runtime.getRuntime().exec(cmd.toString());
            p.waitFor();
        } catch (IOException e) {
            PLog.out(TAG, "start watchdog error: " + e.getMessage());
        } catch (InterruptedException e) {
            PLog.out(TAG, "start watchdog error: " + e.getMessage());
        }
    }

    /**
     * 开启Watchdog服务.
     *
     * @param watchdogServiceClazz
     *            Watchdog服务类
     * @param intervalInSec
     *            Watchdog服务启动间隔时间
     */
    public static void watch(final Context context, final Class<?> watchdogServiceClazz, final int intervalInSec) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Command.install(context, BIN_DIR_NAME, WATCHDOG_BIN_NAME);
                WatchDog.start(context, watchdogServiceClazz, intervalInSec);
            }
        }).start();
    }
}
