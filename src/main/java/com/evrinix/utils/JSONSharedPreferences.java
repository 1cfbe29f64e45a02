/*
 * Stores JSON arrays and objects as their text under a key in a private preferences file named by
 * the caller, and parses them back on load.
 */
package com.evrinix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Keeps JSON values as their text in a SharedPreferences file; a missing key loads as an empty value. */
public class JSONSharedPreferences {

	public static JSONArray loadJSONArray(Context c, String prefName, String key) throws JSONException {
		// Stored text that is not valid JSON, or an object stored where an array is loaded, throws
		// JSONException.
		return new JSONArray(prefs(c, prefName).getString(key, "[]"));
	}

	public static JSONObject loadJSONObject(Context c, String prefName, String key) throws JSONException {
		return new JSONObject(prefs(c, prefName).getString(key, "{}"));
	}

	public static void saveJSONArray(Context c, String prefName, String key, JSONArray value) {
		// commit writes synchronously, so a load made right after it sees the new value.
		prefs(c, prefName).edit().putString(key, value.toString()).commit();
	}

	public static void saveJSONObject(Context c, String prefName, String key, JSONObject value) {
		prefs(c, prefName).edit().putString(key, value.toString()).commit();
	}

	public static void remove(Context c, String prefName, String key) {
		prefs(c, prefName).edit().remove(key).commit();
	}

	private static SharedPreferences prefs(Context c, String prefName) {
		return c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}
}
