/*
 * Keeps string parameters in insertion order: keys holds the order and mParameters the values, and
 * every mutator updates both so that size() and lookups by index agree with the Bundle.
 * HttpRquestUtils reads entries by index to encode them and reads mParameters directly for
 * multipart text parts.
 */
package com.gardenix.common.share;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Mbundle {
	public Bundle mParameters;
	/**
	 * Order of first insertion; each key appears once.
	 */
	private List<String> keys;
	public Mbundle() {
		mParameters = new Bundle();
		keys = new ArrayList<String>();
	}

	/**
	 * Returns a new Mbundle ordered by key, e.g. b, a, c becomes a, b, c; the input is unchanged.
	 */
	public static Mbundle sortAll(Mbundle mbundle) {
		Bundle p = mbundle.mParameters;
		Set<String> keys = new TreeSet<String>(p.keySet());
		Mbundle mb = new Mbundle();
		for (String key : keys) {
			mb.add(key, p.getString(key));
		}
		return mb;
	}

	public void add(String key, String value){
		// Re-adding an existing key replaces its value but keeps its original position.
		if (keys.contains(key)) {
			mParameters.putString(key, value);
		} else {
			keys.add(key);
			mParameters.putString(key, value);
		}
	}

	public void addAll(Mbundle mbundle) {
		int len = mbundle.size();
		for (int i = 0; i < len; i++) {
			add(mbundle.getKey(i), mbundle.getValue(i));
		}
	}

	public void clear() {
		keys.clear();
		mParameters.clear();
	}

	public Boolean contains(String key) {
		if (keys.contains(key)) {
			return true;
		}
		return false;
	}

	/**
	 * An out-of-range index gives an empty string here, while getValue and remove by index throw.
	 */
	public String getKey(int location) {
		if (location >= 0 && location < keys.size()) {
			return keys.get(location);
		}
		return "";
	}

	public int getLocation(String key) {
		if (keys.contains(key)) {
			return keys.indexOf(key);
		}
		return -1;    // not found
	}

	public String getValue(int location) {
		String val = keys.get(location);
		return mParameters.getString(val);
	}

	public String getValue(String key) {
		return mParameters.getString(key);
	}

	public boolean isEmpty() {
		if (mParameters == null || mParameters.size() == 0) {
			return true;
		}
		return false;
	}

	public void remove(int location) {
		String val = keys.get(location);
		mParameters.remove(val);
		keys.remove(val);
	}

	public void remove(String key) {
		keys.remove(key);
		mParameters.remove(key);
	}

	public int size() {
		return keys.size();
	}

}
