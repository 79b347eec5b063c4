/*
 * Appends timestamped debug lines to log.txt under the sd card's Dowhat/appdata folder through one
 * lazily opened writer. getInstance opens the file for append while it is at most maxLogSize bytes
 * and truncates it otherwise, so the log starts over once it grows past the limit. With DEBUG
 * false it hands out an instance without opening any file. Both print methods flush after each
 * line.
 */
package com.gardenix.utils;

import android.annotation.SuppressLint;

import com.gardenix.xiake.pro.Configure;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogWriter {
	public static boolean DEBUG = true;
	/**
	 * 日志文件所占空间大小，单位字节
	 */
	private static int maxLogSize = 1024 * 2408;
	
	private LogWriter() {
	}

	private static volatile LogWriter instance = null;

	private static Writer writer;

	private static SimpleDateFormat dateFormat;

	@SuppressLint("SimpleDateFormat")
	public static LogWriter getInstance() {
		// Double-checked locking on the volatile instance. If opening the file throws, the
		// instance is still created with writer null; print(Class, String) then returns early,
		// while print(String) catches the failure.
		if (instance == null && DEBUG) {
			synchronized(LogWriter.class) {
				if (instance != null)
					return instance;
				File folder = new File(Utils.getSdcardPath() + "/Dowhat/appdata");
				if (!folder.exists()) {
					folder.mkdirs();					
				}
				File logFile = new File(Utils.getSdcardPath() + "/Dowhat/appdata/log.txt");
				try {
					if (!logFile.exists() || logFile.length() <= maxLogSize) {
						writer = new BufferedWriter(new FileWriter(logFile, true), 1024);
					} else {
						writer = new BufferedWriter(new FileWriter(logFile), 1024);
					}
					dateFormat = new SimpleDateFormat("[yy-MM-dd hh:mm:ss]: ");
				} catch (IOException e) {
				}
				instance = new LogWriter();
			}
		} else if (!DEBUG && instance == null) {
			instance = new LogWriter();
		}
		return instance;
	}

	public void close() {
		try {
			if (writer != null)
				writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void print(Class<?> clazz, String s) throws IOException {
		if (!DEBUG || writer == null)
			return;
		writer.append(dateFormat.format(new Date()));
		writer.append(clazz.getSimpleName() + " ");
		writer.append(s);
		writer.append("\n");
		writer.flush();
	}

	public void print(String s) {
		if (!DEBUG)
			return;
		try {
			writer.append(dateFormat.format(new Date()));
			// Each line carries the logged-in user id from Configure after the timestamp.
			writer.append("id = " + Configure.getLoginUid());
			writer.append(" : ");
			writer.append(new String(s.getBytes(), "UTF-8"));
			writer.append("\n");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
