/*
 * Flags an event as a repeat when its key was seen less than a second before.
 */
package com.telmerex.imusic.util;

import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * 防止重复点击
 */
public final class EventHelper {
	/** 同一事件两次之间的最小间隔（毫秒） */
	private static final long INTERVAL = 1000;
	private static final Map<String, Long> lastTimes = new HashMap<String, Long>();

	private EventHelper() {
	}

	/**
	 * 记录本次事件，与上次同名事件间隔不足INTERVAL时为无效（重复）事件
	 * @return true：重复事件，应忽略
	 */
	public static synchronized boolean isRubbish(Context context, String key) {
		long now = SystemClock.elapsedRealtime();
		// The new time is stored even for a repeat, so taps at 0, 0.5 and 1.2 s give false, true,
		// true.
		Long last = lastTimes.put(key, now);
		return last != null && now - last < INTERVAL;
	}
}
