/*
 * Fills a subclass's own public fields from a JSON string by reflection, following a map from
 * field path to JSON key path that the subclass supplies through setJ2JMap on the first parse.
 * Paths use dots for nesting; a "[]" in both paths marks an array or List to walk, with the rest
 * of each path applied to every element. getField walks the fields and creates missing
 * intermediate objects, newArray sizes the container, and the path-splitting setValue recurses per
 * element before the value setValue assigns. Reflection errors are printed, and that mapping is
 * skipped.
 */
package com.gardenix.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JSON2Java {
	/**
	 * Filled by the subclass on the first parseJSON and reused by later calls.
	 */
	private HashMap<String, String> mValuesMap = null;
	public abstract void setJ2JMap(HashMap<String, String> hashMap);
	
	/**
	 * Walks the dot-separated names through public fields, including inherited ones. Each null
	 * intermediate is built with its no-arg constructor and stored. The result is the last field
	 * and the object that holds it; for example, "a.b" with a null a creates an A, stores it in
	 * this.a, and returns (that A, field b). Any failure, such as an unknown name, returns null.
	 */
	private FieldRef getField(Object obj, String fieldPath) {
		FieldRef ref = new FieldRef();
		Class cls = obj.getClass();
		
		try {
			int len = fieldPath.length();
			int start = 0;
			int idx = fieldPath.indexOf('.');
			while (true) {
				if (idx == -1)
					idx = len;
				
				String name = fieldPath.substring(start, idx);
				
				ref.owner = obj;
				ref.field = cls.getField(name);
				ref.field.setAccessible(true); 
				obj = ref.field.get(obj);
				cls = ref.field.getType();
				if (obj == null && idx < len) {
					obj = cls.getConstructor().newInstance();
					ref.field.set(ref.owner, obj);
				}
	
				
				if (idx < len && obj != null) {
					start = idx + 1;
					idx = fieldPath.indexOf('.', start);
					if (idx > len)
						break;
				}else {
					break;
				}
			}
			
			if (ref.field != null) {
				return ref;
			}
			
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * An array field is replaced by a new array of size when it is absent or shorter, with old
	 * elements copied over; it is never shrunk. A null List field is set to a new instance of its
	 * declared type, which fails with false if that type is an interface. Any other field type
	 * returns false.
	 */
	private boolean newArray(FieldRef ref, int size) {
		try {
			Object obj = ref.field.get(ref.owner);
			Class field_type = ref.field.getType();
			
			if (field_type.isArray()) {
				int origLen = obj != null ? Array.getLength(obj) : 0;
				if (obj == null || origLen < size) {	
					Object newObj = Array.newInstance(field_type.getComponentType(), size);
					ref.field.set(ref.owner, newObj);
					
					//copy array
				    if (origLen > 0) {
				    	for (int i = 0; i < origLen; i++) {
							Object valueObj = Array.get(obj, i);
							Array.set(newObj, i, valueObj);
						}
				    }
				}
				
				return true; 
				
			}else if (List.class.isAssignableFrom(field_type)) {
				if (obj == null) {
					obj = field_type.newInstance();
					ref.field.set(ref.owner, obj);
				}
				
				return true; 
			}
		}catch (Exception e)
		{
			
		}
		
		return false;
	}
	
	private void setValue(Object obj, String fieldPath, Object value) {
		try {
			FieldRef ref = getField(obj, fieldPath);
			if (ref != null) {
				
				
				Class field_type = ref.field.getType();
				
				// A JSONArray replaces the field with a fresh array or list holding its elements;
				// an element type mismatch, such as an Integer into a String[], throws and is
				// printed.
				if (field_type.isArray() && value instanceof JSONArray) {
					JSONArray valArray = (JSONArray)value;
					Class component = field_type.getComponentType();
					int len = valArray.length();
					
					Object newObj = Array.newInstance(component, len);
					ref.field.set(ref.owner, newObj);
					
					for (int i = 0; i < len; i++) {
						Object valueObj = valArray.get(i);
						Array.set(newObj, i, valueObj);
					}
				}else if (List.class.isAssignableFrom(field_type) && value instanceof JSONArray) {
					JSONArray valArray = (JSONArray)value;
					int len = valArray.length();
					Object listObj = field_type.newInstance();
					ref.field.set(ref.owner, listObj);
					
					for (int i = 0; i < len; i++) {
						Object valueObj = valArray.get(i);
						Reflect.callMethod(listObj, "add", valueObj);
					}
				}else {
					// Other values are assigned directly, so a JSON number sent to a String field
					// throws and is printed.
					ref.field.set(ref.owner, value);
				}
				
			}
			
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void setValue(Object obj, String fieldPath, String jsonkeyPath, JSONQuery query) {
		
		
		// A trailing "[]" is stripped, so "tags[]" assigns the whole array rather than walking its
		// elements.
		if (jsonkeyPath.endsWith("[]")) {
			jsonkeyPath = jsonkeyPath.substring(0, jsonkeyPath.length() - 2);
		}
		
		if (fieldPath.endsWith("[]")) {
			fieldPath = fieldPath.substring(0, fieldPath.length() - 2);
		}
		
		String[] jsonkeyPathArray = new String[2];
		String[] fieldPathArray = new String[2];
		
		// Splits at the first "[]": "items[].name" becomes "items" and ".name". Any further "[]"
		// stays in the second part and is handled by the recursive call.
		int jsonkeyArrayIdx = jsonkeyPath.indexOf("[]");	
		if (jsonkeyArrayIdx != -1) {
			jsonkeyPathArray[0] = jsonkeyPath.substring(0, jsonkeyArrayIdx);
			jsonkeyPathArray[1] = jsonkeyPath.substring(jsonkeyArrayIdx + 2);
		}
		
		int fieldArrayIdx = fieldPath.indexOf("[]");
		if (fieldArrayIdx != -1) {
			fieldPathArray[0] = fieldPath.substring(0, fieldArrayIdx);
			fieldPathArray[1] = fieldPath.substring(fieldArrayIdx + 2);	
		}
		
		// Only mappings where both paths contain "[]", or neither does, are applied; a mapping
		// with "[]" on one side alone is ignored.
		if (jsonkeyArrayIdx != -1 && fieldArrayIdx != -1) {
			String jsonSubkeyPath = jsonkeyPathArray[0];
			FieldRef ref = getField(obj, fieldPathArray[0]);
			
			if (ref != null) {
				
				JSONArray jArray = null;
				Object objArray = query.get(jsonSubkeyPath);
				
				if (objArray instanceof JSONArray) {
					jArray = (JSONArray)objArray;
					// If the JSON value is not an array, jArray stays null and this mapping does
					// nothing.
					if (ref != null && !newArray(ref, jArray.length())) {
						return;
					}
				}
				
				if (jArray != null && jArray != null) {
					String subJsonkeyPath = jsonkeyPathArray[1];
					if (subJsonkeyPath.startsWith("."))
						subJsonkeyPath = subJsonkeyPath.substring(1);
					String subFieldPath = fieldPathArray[1];
					if (subFieldPath.startsWith("."))
						subFieldPath = subFieldPath.substring(1);
					
					
					Class field_type = ref.field.getType();
					Object arrayObj = null;
					try {
						arrayObj = ref.field.get(ref.owner);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

					int len = jArray.length();
					
					if (field_type.isArray()) {
						
						Class component = field_type.getComponentType();
						
						for (int j = 0; j < len; j++) {
							try {
								
								Object obj1 = jArray.get(j);
								if (obj1 instanceof JSONObject) {
									JSONQuery subQuery = new JSONQuery((JSONObject) obj1);
									
									// An existing element is reused; a missing one is created with
									// the component type's no-arg constructor.
									Object arrayItemObj = Array.get(arrayObj, j);
									if (arrayItemObj == null) {
										arrayItemObj = component.getConstructor().newInstance();
										Array.set(arrayObj, j, arrayItemObj);
									}
									
									setValue(arrayItemObj, subFieldPath, subJsonkeyPath, subQuery);
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
						
					}else if (List.class.isAssignableFrom(field_type)) {
						
						// The element class comes from the field's type argument, e.g. Item for a
						// List<Item> field.
						Type currType = ref.field.getGenericType();
						Type currArgType = ((ParameterizedType)currType).getActualTypeArguments()[0];
						Class component = (Class)currArgType;
						List list = (List)arrayObj;
						
						for (int j = 0; j < len; j++) {
							try {
								Object obj1 = jArray.get(j);
								if (obj1 instanceof JSONObject) {
									JSONQuery subQuery = new JSONQuery((JSONObject) obj1);
									
									Object arrayItemObj = null;
									
									// List elements are reused by index, and new ones are
									// appended; JSON items that are not objects are skipped.
									if (j < list.size()) {
										arrayItemObj = list.get(j);
									}
									
									if (arrayItemObj == null) {
										arrayItemObj = component.getConstructor().newInstance();
										list.add(arrayItemObj);
									}
									
									setValue(arrayItemObj, subFieldPath, subJsonkeyPath, subQuery);
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}	
				}
			}
		}else if (jsonkeyArrayIdx == -1 && fieldArrayIdx == -1) {
			
			// A missing key yields null, which leaves the field unchanged.
			Object value = query.get(jsonkeyPath);
			if (value != null) {
				setValue(obj, fieldPath, value);
			}
		}
	}
	
	/**
	 * Each call re-reads the map against the new JSON; fields with no matching value keep their
	 * previous contents.
	 */
	public void parseJSON(String json) {
		if (mValuesMap == null)
		{
			mValuesMap = new HashMap<String, String>();
			setJ2JMap(mValuesMap);
		}
		
		JSONQuery query = new JSONQuery(json);
		for (Map.Entry<String, String> entry : mValuesMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();

			setValue(this, key, value, query);
		}
	}
	
	private class FieldRef 
	{
		Object owner;
		Field field;
	}
}
