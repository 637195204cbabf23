/*
 * Wraps two system sources behind small listener interfaces: media-button presses arrive through a
 * MediaSession created per listener, and plug or unplug events arrive through a receiver for the
 * headset broadcast. Each listener is mapped to its session or receiver, so a second registration
 * is ignored and unregistering releases exactly what was created for it. All four methods are
 * synchronized on the class because the maps are plain HashMaps.
 */
package com.telmerex.globalLibrary.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * 耳机插拔和耳机媒体键监听
 */
public final class HeadsetUtil {
	/** 耳机媒体键 */
	public interface IHeadsetMediaButton {
		void mediaButtonClick(KeyEvent event);
	}

	/** 耳机插拔 */
	public interface IHeadsetState {
		void headsetPull(String deviceName, boolean hasMicroPhone);

		void headsetPlug(String deviceName, boolean hasMicroPhone);
	}

	private static final Map<IHeadsetMediaButton, MediaSession> sessions = new HashMap<IHeadsetMediaButton, MediaSession>();
	private static final Map<IHeadsetState, BroadcastReceiver> receivers = new HashMap<IHeadsetState, BroadcastReceiver>();

	private HeadsetUtil() {
	}

	/**
	 * 注册媒体键监听（按下和抬起都会回调）
	 */
	public static synchronized void registHeadsetMediaButtonClickListener(Context context, final IHeadsetMediaButton listener) {
		if (sessions.containsKey(listener)) {
			return;
		}
		// The application context keeps the session from holding on to a short-lived Activity.
		MediaSession session = new MediaSession(context.getApplicationContext(), "HeadsetUtil");
		session.setCallback(new MediaSession.Callback() {
			@Override
			public boolean onMediaButtonEvent(Intent intent) {
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
				if (event != null) {
					listener.mediaButtonClick(event);
				}
				// Returning true marks every button event as handled, so the default media
				// handling does not also run.
				return true;
			}
		});
		// A session receives media buttons only while it is active.
		session.setActive(true);
		sessions.put(listener, session);
	}

	public static synchronized void unregistHeadsetMediaButtonClickListener(Context context, IHeadsetMediaButton listener) {
		MediaSession session = sessions.remove(listener);
		if (session != null) {
			session.release();
		}
	}

	/**
	 * 注册耳机插拔监听，只回调注册之后的变化
	 */
	public static synchronized void registHeadsetStateListener(Context context, final IHeadsetState listener) {
		if (receivers.containsKey(listener)) {
			return;
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The headset broadcast is sticky, so registering redelivers the last state at
				// once; skipping that first delivery reports only changes that happen after
				// registration.
				if (isInitialStickyBroadcast()) {
					return;
				}
				String name = intent.getStringExtra("name");
				boolean hasMicroPhone = intent.getIntExtra("microphone", 0) == 1;
				// The state extra is 1 when plugged and 0 when unplugged; a missing extra counts
				// as unplugged.
				if (intent.getIntExtra("state", 0) == 1) {
					listener.headsetPlug(name, hasMicroPhone);
				} else {
					listener.headsetPull(name, hasMicroPhone);
				}
			}
		};
		context.getApplicationContext().registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
		receivers.put(listener, receiver);
	}

	public static synchronized void unregistHeadsetStateListener(Context context, IHeadsetState listener) {
		BroadcastReceiver receiver = receivers.remove(listener);
		if (receiver != null) {
			context.getApplicationContext().unregisterReceiver(receiver);
		}
	}
}
