// Stand-in for com.egeniq.utils.api.APIUtils (maker's library): static getters for JSON fields that
// return the given default when the field is absent or null.
package com.egeniq.utils.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class APIUtils {
	public static String getString(JSONObject json, String name, String defaultValue) {
		return json.isNull(name) ? defaultValue : json.optString(name, defaultValue);
	}

	public static int getInt(JSONObject json, String name, int defaultValue) {
		return json.optInt(name, defaultValue);
	}

	public static long getLong(JSONObject json, String name, long defaultValue) {
		return json.optLong(name, defaultValue);
	}

	public static float getFloat(JSONObject json, String name, float defaultValue) {
		return (float)json.optDouble(name, defaultValue);
	}

	public static double getDouble(JSONObject json, String name, double defaultValue) {
		return json.optDouble(name, defaultValue);
	}

	public static boolean getBoolean(JSONObject json, String name, boolean defaultValue) {
		return json.optBoolean(name, defaultValue);
	}

	public static Date getDate(JSONObject json, String name, Date defaultValue) {
		try {
			return json.isNull(name) ? defaultValue : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(json.optString(name));
		} catch (ParseException e) {
			return defaultValue;
		}
	}

	public static JSONArray getArray(JSONObject json, String name, JSONArray defaultValue) {
		JSONArray value = json.optJSONArray(name);
		return value == null ? defaultValue : value;
	}

	public static JSONObject getObject(JSONObject json, String name, JSONObject defaultValue) {
		JSONObject value = json.optJSONObject(name);
		return value == null ? defaultValue : value;
	}

	public static String[] getStringArray(JSONObject json, String name, String[] defaultValue) {
		JSONArray array = json.optJSONArray(name);
		if (array == null) {
			return defaultValue;
		}
		String[] result = new String[array.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = array.optString(i);
		}
		return result;
	}

	/**
	 * The fields of the object under name (of json itself when name is null), values as JSON gives them.
	 */
	public static Map<String, Object> getMap(JSONObject json, String name, Map<String, Object> defaultValue) {
		JSONObject object = name == null ? json : json.optJSONObject(name);
		if (object == null) {
			return defaultValue;
		}
		Map<String, Object> result = new HashMap<String, Object>();
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			String key = keys.next();
			result.put(key, object.opt(key));
		}
		return result;
	}

	/**
	 * Maps a lower-case value such as "plus_current" to the constant PLUS_CURRENT.
	 */
	public static <E extends Enum<E>> E getEnum(JSONObject json, String name, Class<E> enumClass, E defaultValue) {
		try {
			return json.isNull(name) ? defaultValue : Enum.valueOf(enumClass, json.optString(name).toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}
}
