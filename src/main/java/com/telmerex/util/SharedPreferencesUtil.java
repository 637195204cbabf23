/*
 * Writes and reads single values in a private SharedPreferences file whose name is passed as s.
 * Writes choose the typed put method from the value's runtime class and commit synchronously,
 * while each read asks for one type and supplies a default.
 */
package com.telmerex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class SharedPreferencesUtil {
	/**
	 * An empty file name or key skips the write, but the log line is still emitted. A value of any
	 * other class, such as null or a Double, stores nothing, though commit still runs.
	 */
	public static void setConfig(Context context, String s, String key, Object configValue){
		
		Log.d("//", "//// setConfig:" + (key +" configValue:"+configValue));
		if (!TextUtils.isEmpty(s)&&!TextUtils.isEmpty(key)) {
			SharedPreferences.Editor editor = context.getSharedPreferences(s, Context.MODE_PRIVATE).edit();
			if (configValue instanceof Integer) {
				editor.putInt(key, (Integer) configValue);
			} else if (configValue instanceof String) {
				editor.putString(key, (String) configValue);
			} else if (configValue instanceof Boolean) {
				editor.putBoolean(key, (Boolean) configValue);
			} else if (configValue instanceof Float) {
				editor.putFloat(key, (Float) configValue);
			} else if (configValue instanceof Long) {
				editor.putLong(key, (Long) configValue);
			}
			// commit blocks until the write finishes.
			editor.commit();
		}
	}
	
	public static String getStringConfig(Context context, String s, String key, String defValue){
		SharedPreferences preferences = context.getSharedPreferences(s, Context.MODE_PRIVATE);
		return preferences.getString(key, defValue);
	}
	
	/**
	 * Reading a key that was stored under another type makes SharedPreferences throw
	 * ClassCastException, so each key must be read with the type setConfig wrote.
	 */
	public static int getIntConfig(Context context, String s, String key, int defValue){
		SharedPreferences preferences = context.getSharedPreferences(s, Context.MODE_PRIVATE);
		return preferences.getInt(key, defValue);
	}
	
	public static boolean getBooleanConfig(Context context, String s, String key, boolean defValue){
		SharedPreferences preferences = context.getSharedPreferences(s, Context.MODE_PRIVATE);
		return preferences.getBoolean(key, defValue);
	}

	/**
	 * defValue is unboxed, so it must be non-null.
	 */
	public static long getLongConfig(Context context, String s, String key, Long defValue){
		SharedPreferences preferences = context.getSharedPreferences(s, Context.MODE_PRIVATE);
		return preferences.getLong(key, defValue);
	}
}
