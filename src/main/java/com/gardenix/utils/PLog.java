/*
 * Prints debug output to the console or Android log when debugEnabled is set, and reads the log
 * file once for display. getFileLog touches the file only on its first call in the process: above
 * 100 KB it deletes the file, otherwise it appends one read of up to 10 KB to fileLogBuffer. Later
 * calls return the buffer as it is.
 */
package com.gardenix.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class PLog {
	
	
	private static boolean debugEnabled = false;
	
	private static StringBuffer fileLogBuffer = new StringBuffer();
	
	private static boolean fileLogLoaded = false;
	
	public static String getFileLog() {
		String path = Utils.getSdcardPath() + "/Dowhat/appdata/log.txt";
		if (!fileLogLoaded) {
			fileLogLoaded = true;
			File file = new File(path);
			if (file.length() > 1024 * 100) {
				new File(path).delete();
			} else {
				FileInputStream fis = null;
				try {
					byte[] buffer = new byte[1024 * 10];
					fis = new FileInputStream(path);
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int len = 0;
					// A single read call, so at most 10 KB is kept even when the file holds up to
					// 100 KB.
					len = fis.read(buffer);
					if (len > 0) {
						baos.write(buffer, 0, len);
					}
					fileLogBuffer.append(new String(baos.toByteArray()));
					baos.close();
					fis.close();
				} catch (Exception e) {
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}
		
		return fileLogBuffer.toString();
	}
	
	public static void out(int value) {
		if (debugEnabled) {
			System.out.println(value);
		}
	}
	
	public static void out(String value) {
		if (debugEnabled) {
			// A null argument prints as the text null.
			value = value != null ? value : "null";
			System.out.println(value);
		}
	}
	
	public static void out(Object value) {
		if (debugEnabled) {
			System.out.println(value);
		}
	}

	public static void out(String tag, String value) {
		if (debugEnabled)
			Log.d(tag, value != null?value:"null");
	}
}
