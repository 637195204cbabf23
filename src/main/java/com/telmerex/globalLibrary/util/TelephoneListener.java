/*
 * Forwards call-state changes to a Handler as message codes. The nested TelephoneMonitor keeps at
 * most one registered listener and replaces any earlier one on each registration.
 */
package com.telmerex.globalLibrary.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

/**
 * 通话状态监听
 */
public class TelephoneListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
	private final Handler handler;

	private TelephoneListener(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 通话状态发给Handler：0 来电响铃，1 通话中（接通或去电），2 通话结束（空闲）
	 */
	@Override
	public void onCallStateChanged(int state) {
		// Any other state value sends nothing.
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			handler.sendEmptyMessage(0);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			handler.sendEmptyMessage(1);
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			handler.sendEmptyMessage(2);
			break;
		}
	}

	public static class TelephoneMonitor {
		/**
		 * The one registered instance, kept so that it can be unregistered; null when none is
		 * registered.
		 */
		private static TelephoneListener listener;

		/**
		 * 注册通话状态监听（需要READ_PHONE_STATE权限，没有时不监听）
		 * @param ua 机型
		 */
		public static synchronized void registTelephoneListener(Context context, String ua, Handler handler) {
			// Removes the previous listener first, so repeated calls never stack callbacks, even
			// when the permission is now missing.
			unregisTelephoneListener(context);
			if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			listener = new TelephoneListener(handler);
			// The main executor runs the callbacks on the main thread before they are passed to
			// the handler.
			getTelephonyManager(context).registerTelephonyCallback(context.getMainExecutor(), listener);
		}

		public static synchronized void unregisTelephoneListener(Context context) {
			if (listener != null) {
				getTelephonyManager(context).unregisterTelephonyCallback(listener);
				// Cleared so that a second unregister does nothing.
				listener = null;
			}
		}

		private static TelephonyManager getTelephonyManager(Context context) {
			return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
	}
}
