/*
 * Reads typed values from org.json objects. Each getter falls back to its default, to null, or to
 * an empty array when the object is null, the key is absent or null, or the value cannot be read
 * as that type.
 */
package com.telmerex.net.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	
	public static JSONObject getJSONObject(String str) {
		JSONObject ret = null;
		try {
			// Parse failures are printed and give null instead of an exception.
			ret = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static int getInt(JSONObject jobj, String attri, int defValue) {
		int ret = defValue;
		if (jobj != null && jobj.has(attri) && !jobj.isNull(attri)) {
			try {
				ret = jobj.getInt(attri);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static long getLong(JSONObject jobj, String attri, long defValue) {
		long ret = defValue;
		if (jobj != null && jobj.has(attri) && !jobj.isNull(attri)) {
			try {
				ret = jobj.getLong(attri);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static boolean getBoolean(JSONObject jobj, String attri,
			boolean defValue) {
		boolean ret = defValue;
		if (jobj != null && jobj.has(attri) && !jobj.isNull(attri)) {
			try {
				ret = jobj.getBoolean(attri);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static String getString(JSONObject jobj, String attri,
			String defValue) {
		String ret = defValue;
		if (jobj != null && jobj.has(attri) && !jobj.isNull(attri)) {
			try {
				ret = jobj.getString(attri);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * defValue is unboxed only on the fallback paths, so a null default works until a value is
	 * missing or unreadable.
	 */
	public static double getDouble(JSONObject jobj, String attri,Double defValue) {
		double ret;
		if (jobj != null && jobj.has(attri) && !jobj.isNull(attri)) {
			try {
				ret = jobj.getDouble(attri);
			} catch (JSONException e) {
				e.printStackTrace();
				ret = defValue;
			}
		} else {
			ret = defValue;
		}
		return ret;
	}

	public static JSONObject getJSONObject(JSONObject jobj, String attri) {
		JSONObject ret = null;
		// There is no isNull check here: a JSON null value fails the getJSONObject call and ends
		// as a null result.
		if (jobj != null && jobj.has(attri)) {
			try {
				ret = jobj.getJSONObject(attri);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static JSONArray getJSONArray(JSONObject jobj, String attri) {
		// Starts from an empty array, so a missing, null or non-array value still gives something
		// callers can iterate.
		JSONArray ret = new JSONArray();
		if (jobj != null && jobj.has(attri) && !jobj.isNull(attri)) {
			try {
				ret = jobj.getJSONArray(attri);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

}
