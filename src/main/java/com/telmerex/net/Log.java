/*
 * Each level passes String.valueOf(msg) to android.util.Log, so a null message is logged as the
 * text null rather than handed on as null.
 */
package com.telmerex.net;

/**
 * 联网模块日志，统一以一个 tag 交给 android.util.Log
 */
public class Log {

	public static final String TAG = "imusic_net";

	public static void info(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	public static void debug(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}
}
