/*
 * Reads values from a JSONObject by dot-separated paths such as "data.user.id". Typed getters
 * return a default when the value is missing or of another type. Objects found along a path are
 * cached per instance under their path prefix, so later lookups under the same parent skip walking
 * it again. An empty or unparsable string leaves root null, and every lookup then gives null or
 * the default.
 */
package com.gardenix.utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONQuery {
	private JSONObject root;
	/**
	 * Keys are path prefixes such as "data.user"; entries are never removed, since nothing here
	 * changes root.
	 */
	private HashMap<String, JSONObject> objectCache = new HashMap<String, JSONObject>();
	public JSONQuery(String json) {
		if (json != null && json.length() > 0) {
			try {
				root = new JSONObject(json);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public JSONQuery(JSONObject obj) {
		root = obj;
	}
	
	public Object get(String path) {
		Object value = null;
		if (root == null) {
			return value;
		}
		
		JSONObject currObj = root;
		try {
			int len = path.length();
			int start = 0;
			int idx = path.indexOf('.');
			while (true) {
				if (idx == -1)
					idx = len;
				
				String key = path.substring(start, idx);
				String objKey = path.substring(0, idx);
				JSONObject subObj = objectCache.get(objKey);
				if (subObj == null) {
					try {
						value = currObj.has(key) ? currObj.get(key) : null;
					} catch (Exception e) {
						return null;
					}
					if (value instanceof JSONObject) {
						subObj = (JSONObject)value;
						objectCache.put(objKey, subObj);
					}else {
						subObj = null;
						// A non-object in the middle of a path ends the lookup with null.
						if (idx < len)
							return null;
					}
				}else {
					value = subObj;
				}
				
				
				if (idx < len && subObj != null) {
					start = idx + 1;
					idx = path.indexOf('.', start);
					if (idx > len)
						break;
					currObj = subObj;
				}else {
					break;
				}
			}
		}catch (Exception e) {
		}
		return value;
	}
	
	public boolean getBoolean(String path) {
		Object obj = get(path);
		if (obj != null && obj instanceof Boolean)
			return (Boolean)obj;
		return false;
	}
	
	public double getDouble(String path) {
		Object obj = get(path);
		if (obj != null && obj instanceof Double)
			return (Double)obj;
		// Only an exact Double counts, so a JSON integer such as 3 gives 0 here.
		return 0;
	}
	
	public int getInt(String path) {
		return getInt(path, 0);
	}
	
	public int getInt(String path, int defRet) {
		Object obj = get(path);
		if (obj != null && obj instanceof Integer)
			return (Integer)obj;
		return defRet;
	}
	
	public JSONArray getJSONArray(String path) {
		Object obj = get(path);
		if (obj != null && obj instanceof JSONArray)
			return (JSONArray)obj;
		return null;
	}
	
	public JSONQuery[] getJSONQueryArray(String path) {
		JSONArray array = getJSONArray(path);
		if (array != null) {
			int size = array.length();
			try {
				JSONQuery[] queryArray = new JSONQuery[size];
				for (int i = 0; i < size; i++) {
					// If any element is not an object, the whole result is null.
					JSONObject objItem = array.getJSONObject(i);
					JSONQuery query = new JSONQuery(objItem);
					queryArray[i] = query;
				}
				return queryArray;
			}catch (Exception e) {
				
			}
		}
		return null;
	}
	
	public long getLong(String path) {
		return getLong(path, 0);
	}
	
	public long getLong(String path, long defRet) {
		Object obj = get(path);
		if (obj != null) {
			// Both Integer and Long are accepted, because the parser stores small whole numbers as
			// Integer.
			if (obj instanceof Integer) {
				defRet = (Integer)obj;
			}else if (obj instanceof Long) {
				defRet = (Long)obj;
			}
		}
		return defRet;
	}
	
	public String getString(String path) {
		Object obj = get(path);
		if (obj != null && obj instanceof String)
			return (String)obj;
		return null;
	}
}
