/*
 * Writes debug text to the Android log under the fixed Tracer tag.
 */
package com.telmerex.debug;

/**
 * 调试跟踪输出
 */
public class Tracer {

	public static final String TAG = "Tracer";

	public static void debug(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}
}
