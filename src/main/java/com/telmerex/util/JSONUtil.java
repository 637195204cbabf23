/*
 * Reads typed values out of org.json objects without letting a missing key, a JSON null or a type
 * mismatch escape as an exception. Each getter checks the object and key first, then calls the
 * matching org.json getter inside a try block. A JSONException is printed, and the caller's
 * default (or null, or an empty array) is returned instead. The methods share no state and can be
 * called in any order.
 */
package com.telmerex.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    /**
     * A key holding JSON null counts as absent, so {"a":null} with defValue true returns true.
     */
    public static boolean getBoolean(JSONObject object, String key, boolean defValue) {
        if (!(object == null || !object.has(key) || object.isNull(key))) {
            try {
                defValue = object.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    /**
     * defValue is unboxed on return, so it must be non-null even when the key is found.
     */
    public static double getDouble(JSONObject object, String key, Double defValue) {
        if (object != null) {
            if (object.has(key)) {
                if (!object.isNull(key)) {
                    try {
                        defValue = Double.valueOf(object.getDouble(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return defValue.doubleValue();
    }

    public static int getInt(JSONObject object, String key, int defValue) {
        if (!(object == null || !object.has(key) || object.isNull(key))) {
            try {
                defValue = object.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    /**
     * Never returns null: a missing key, a JSON null or a non-array value each yield a new empty
     * JSONArray, which the caller may fill without touching the source object.
     */
    public static JSONArray getJSONArray(JSONObject object, String key) {
        JSONArray array = new JSONArray();
        if (object != null) {
            if (object.has(key)) {
                if (!object.isNull(key)) {
                    try {
                        array = object.getJSONArray(key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return array;
                }
            }
        }
        return array;
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object, so callers must
     * null-check the result.
     */
    public static JSONObject getJSONObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * There is no isNull check here, but a JSON null value makes org.json throw, and that is
     * caught, so a missing, null or non-object value all give null.
     */
    public static JSONObject getJSONObject(JSONObject object, String key) {
        JSONObject child = null;
        if (object != null) {
            if (object.has(key)) {
                try {
                    child = object.getJSONObject(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return child;
    }

    public static long getLong(JSONObject object, String key, long defValue) {
        if (!(object == null || !object.has(key) || object.isNull(key))) {
            try {
                defValue = object.getLong(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    public static String getString(JSONObject object, String key, String defValue) {
        if (!(object == null || !object.has(key) || object.isNull(key))) {
            try {
                defValue = object.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }
}
