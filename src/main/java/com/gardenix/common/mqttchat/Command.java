package com.gardenix.common.mqttchat;

import android.content.Context;

import com.gardenix.utils.PLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts a program shipped in the app's assets into a private app folder so it can be run (the
 * watchdog binary of WatchDog).
 */
public class Command {

	/**
	 * Copies assets/binName to context.getDir(dirName)/binName and marks it executable. A copy
	 * already there is kept.
	 */
	public static boolean install(Context context, String dirName, String binName) {
		File bin = new File(context.getDir(dirName, 0), binName);
		if (bin.exists() && bin.length() > 0) {
			return bin.setExecutable(true);
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(binName);
			out = new FileOutputStream(bin);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.close();
			out = null;
			return bin.setExecutable(true);
		} catch (IOException e) {
			PLog.out("install " + binName + " error: " + e.getMessage());
			bin.delete();
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}
}
