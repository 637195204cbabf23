/*
 * Wraps one BroadcastReceiver per instance that passes storage broadcasts matching a
 * caller-supplied filter on to a listener. Register is ignored while the instance is already
 * registered, so the first listener and filter stay in effect until unregister is called.
 */
package com.telmerex.globalLibrary.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SDCardMonitor {
	private boolean hasRegisted = false;
	private OnStateChangeListener onStateChangeListener;
	private BroadcastReceiver sdCardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The listener is set just before the receiver is registered, so it is always set when
			// a broadcast arrives.
			onStateChangeListener.onStateChange(context, intent);
		}
	};

	public interface OnStateChangeListener {
		public void onStateChange(Context context, Intent intent);
	}

	/**
	 * 注册广播，监听SDcard
	 * 
	 * @param sdcardFilter
	 *            （Intent.ACTION_MEDIA_MOUNTED || Intent.ACTION_MEDIA_EJECT ||
	 *            Intent.ACTION_MEDIA_REMOVED || Intent.ACTION_MEDIA_SCANNER_STARTED
	 *            || Intent.ACTION_MEDIA_SCANNER_FINISHED）
	 */
	public void registSDCardMonitor(Context context, IntentFilter sdcardFilter, OnStateChangeListener onStateChangeListener) {
		if (!hasRegisted) {
			this.onStateChangeListener = onStateChangeListener;
			// This changes the caller's filter; media broadcasts carry file: URIs and would not
			// match without it.
			sdcardFilter.addDataScheme("file");
			context.registerReceiver(sdCardReceiver, sdcardFilter);
			hasRegisted = true;
		}
	}

	public void unregistSDCardMonitor(Context context) {
		if (hasRegisted && sdCardReceiver != null) {
			// Must be given the context used to register, or Android reports the receiver as not
			// registered.
			context.unregisterReceiver(sdCardReceiver);
			hasRegisted = false;
		}
	}
}
