/*
 * Keeps, per URL, the furthest playback position and the total length in a static list shared by
 * all callers, and persists that list as JSON in private shared preferences. init stores the
 * context and starts a background load. Each getter and setTime also loads lazily on first use,
 * and the recordsLoaded flag limits the load to a single run. setTime changes only memory, so
 * saveRecorder must be called to write the list back. The public methods synchronize on the class,
 * which also guards the background load.
 */
package com.gardenix.common.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerTimeRecoder {
	/**
	 * One position and length pair; once it is in the list, setTime mutates it in place rather
	 * than replacing it.
	 */
	public static class TimeInfo {
		public TimeInfo(long time, long duration) {
			this.time = time;
			this.duration = duration;
		}
		public long time, duration;
	}
	
	/**
	 * Insertion order doubles as age: setTime evicts from the front and appends new URLs at the
	 * end.
	 */
	private static ArrayList<Pair<String, TimeInfo>> timeRecords = new ArrayList<Pair<String, TimeInfo>>();
	private static boolean recordsLoaded = false;
	private static Context appContext = null;
	/**
	 * Linear scan by exact string match that returns the first pair for the URL, or null. It is
	 * only called from synchronized methods.
	 */
	private static TimeInfo findTimeInfo(String url) {
		if (!recordsLoaded) {
			recordsLoaded = true;
			loadRecords();
		}
		for (Pair<String, TimeInfo> p : timeRecords) {
			if (p.first.equals(url)) {
				return p.second;
			}
		}
		return null;
	}
	
	/**
	 * Reads appContext, so init must have run first. Any parse or preference failure is swallowed
	 * and leaves whatever entries were added before it. Because recordsLoaded is already true by
	 * then, no later call loads again.
	 */
	private static void loadRecords() {
		timeRecords.clear();
		try {
			SharedPreferences pref = appContext.getSharedPreferences("player_recorder", Context.MODE_PRIVATE);
			String s = pref.getString("data", null);
			if (s != null) {
				JSONObject jObject = new JSONObject(s);
				JSONArray array = jObject.getJSONArray("data");
				if (array != null) {
					int n = array.length();
					for (int i = 0; i < n; i++) {
						JSONObject jRecord = array.getJSONObject(i);
						if (jRecord != null) {
							String url = jRecord.getString("url");
							long time = jRecord.getLong("time");
							long duration = jRecord.getLong("duration");
							TimeInfo timeInfo = new TimeInfo(time, duration);
							timeRecords.add(new Pair<String, TimeInfo>(url, timeInfo));
						}
					}
				}
			}
		} catch (Exception e) {

		}
	}
	
	public static synchronized int getPercent(String url) {
		if (!recordsLoaded) {
			recordsLoaded = true;
			loadRecords();
		}
		TimeInfo timeInfo = findTimeInfo(url);
		// Rounds up: time 1 with duration 3 gives ceil(33.33) = 34. A missing record, or a zero or
		// negative duration, gives 0.
		return timeInfo != null && timeInfo.duration > 0 ? (int)Math.ceil((double)timeInfo.time / timeInfo.duration * 100.0) : 0;
	}
	
	public static synchronized long getTime(String url) {
		if (!recordsLoaded) {
			recordsLoaded = true;
			loadRecords();
		}
		TimeInfo timeInfo = findTimeInfo(url);
		return timeInfo != null ? timeInfo.time : 0;
	}
	
	/**
	 * The stored list is loaded once, on a background thread unless another call loads it first.
	 * Later calls only replace the context used for preferences.
	 */
	public static synchronized void init(Context context) {
		appContext = context;
		if (!recordsLoaded) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (PlayerTimeRecoder.class) {
						if (!recordsLoaded) {
							recordsLoaded = true;
							loadRecords();
						}
					}
				}
			});
			thread.start();
		}
	}
	
	public static synchronized void saveRecorder() {
		JSONArray array = new JSONArray();
		try {
			for (Pair<String, TimeInfo> p : timeRecords) {
				JSONObject jRecord = new JSONObject();
				jRecord.put("url", p.first);
				jRecord.put("time", p.second.time);
				jRecord.put("duration", p.second.duration);
				array.put(jRecord);
			}
			JSONObject jObject = new JSONObject();
			jObject.put("data", array);
			String s = jObject.toString();
			SharedPreferences pref = appContext.getSharedPreferences("player_recorder", Context.MODE_PRIVATE);
			pref.edit().putString("data", s).commit();
		} catch (Exception e) {}
	}
	
	public static synchronized void setTime(String url, long time, long duration) {
		// Only forward progress is kept, except that reaching the end is always stored. With 50
		// stored, time 40 is ignored unless duration is also 40. A missing URL counts as 0, so any
		// positive time creates a record.
		if (time > getTime(url) || time == duration) {
			TimeInfo timeInfo = findTimeInfo(url);
			if (timeInfo == null) {
				timeInfo = new TimeInfo(time, duration);
				// The size check runs before the add, so the list holds at most 101 entries, and
				// the oldest inserted URL is dropped first.
				if (timeRecords.size() > 100) {
					timeRecords.remove(0);
				}
				timeRecords.add(new Pair<String, PlayerTimeRecoder.TimeInfo>(url, timeInfo));
			}
			timeInfo.time = time;
			timeInfo.duration = duration;
		}
	}
}
