/*
 * Night mode dims the current Activity window to 0.1 brightness. One shared static flag holds the
 * mode: setNightMode flips it and applies it, and initBrightness reapplies it whenever a screen is
 * shown.
 */
package com.telmerex.globalLibrary.util;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/**
 * 夜间模式：调暗当前界面的屏幕亮度
 */
public final class BrightnessUtil {
	/** 是否处于夜间模式（亮度已调暗） */
	public static boolean isBrightness = false;
	private static final float NIGHT_BRIGHTNESS = 0.1f;

	private BrightnessUtil() {
	}

	/**
	 * 切换夜间模式并应用到当前界面
	 */
	public static void setNightMode(Context context) {
		isBrightness = !isBrightness;
		initBrightness(context);
	}

	/**
	 * 按当前模式设置界面亮度（界面显示时调用）
	 */
	public static void initBrightness(Context context) {
		// Only an Activity has a window, so other contexts are silently ignored.
		if (context instanceof Activity) {
			Window window = ((Activity) context).getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.screenBrightness = isBrightness ? NIGHT_BRIGHTNESS : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			window.setAttributes(lp);
		}
	}
}
