/*
 * Null-tolerant readers for org.json objects. Each typed getter returns the caller's default when
 * the object is null, the key is missing or holds JSON null, or the value cannot be converted,
 * printing the exception in the last case.
 */
package com.telmerex.module;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    /**
     * 根据字符串获取JOSNObject
     */
    public static JSONObject getJSONObject(String str) {
        // Returns null when the text is not valid JSON, so callers must check before reading.
        JSONObject jsObj = null;
        try {
            jsObj = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsObj;
    }

    /**
     * 根据属性名获取JSONObject中的属性值
     */
    public static int getInt(JSONObject jsObj, String attri, int defaultValue) {
        int ret = defaultValue;
        // The has and isNull checks send absent keys and explicit nulls to the default without an
        // exception; a value such as "abc" fails getInt's conversion and also keeps the default.
        if (jsObj != null && jsObj.has(attri) && !jsObj.isNull(attri)) {
            try {
                ret = jsObj.getInt(attri);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 根据属性名获取JSONObject中的属性值
     */
    public static long getLong(JSONObject jsObj, String attri, long defaultValue) {
        long ret = defaultValue;
        if (jsObj != null && jsObj.has(attri) && !jsObj.isNull(attri)) {
            try {
                ret = jsObj.getLong(attri);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 根据属性名获取JSONObject中的属性值
     */
    public static boolean getBoolean(JSONObject jsObj, String attri, boolean defaultValue) {
        boolean ret = defaultValue;
        if (jsObj != null && jsObj.has(attri) && !jsObj.isNull(attri)) {
            try {
                ret = jsObj.getBoolean(attri);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 根据属性名获取JSONObject中的属性值
     */
    public static String getString(JSONObject jsObj, String attri, String defaultValue) {
        String ret = defaultValue;
        if (jsObj != null && jsObj.has(attri) && !jsObj.isNull(attri)) {
            try {
                ret = jsObj.getString(attri);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 根据属性名获取JSONObject中的属性值
     */
    public static double getDouble(JSONObject jsObj, String attri, Double defaultValue) {
        // The Double default is unboxed into the double result on both fallback paths, so it must
        // be non-null whenever the key can be missing or unconvertible.
        double ret;
        if (jsObj != null && jsObj.has(attri) && !jsObj.isNull(attri)) {
            try {
                ret = jsObj.getDouble(attri);
            } catch (JSONException e) {
                e.printStackTrace();
                ret = defaultValue;
            }
        } else {
            ret = defaultValue;
        }

        return ret;
    }

    /**
     * 获取jsObj中的属性名获取JSONObject
     */
    public static JSONObject getJSONObject(JSONObject jsObj, String attri) {
        JSONObject ret = null;
        // There is no isNull check here: a JSON null, like any non-object value, makes
        // getJSONObject throw, and null is returned.
        if (jsObj != null && jsObj.has(attri)) {
            try {
                ret = jsObj.getJSONObject(attri);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 根据属性名获取JSONObject中的属性值
     */
    public static JSONArray getJSONArray(JSONObject jsObj, String attri) {
        // Starts as an empty array so callers can loop over the result without a null check, as
        // Plugin.run does when an actionList key is absent.
        JSONArray ret = new JSONArray();
        if (jsObj != null && jsObj.has(attri) && !jsObj.isNull(attri)) {
            try {
                ret = jsObj.getJSONArray(attri);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }
}
