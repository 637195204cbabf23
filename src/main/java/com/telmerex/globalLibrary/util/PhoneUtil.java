/*
 * Gives device facts. A lazily created singleton bound to the application context answers IMSI,
 * brand, model, screen metrics and dp conversion, while static methods report external storage
 * state and free space.
 */
package com.telmerex.globalLibrary.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.telmerex.net.NetConfig;
import com.telmerex.util.ViewUtil;

/**
 * 手机信息
 */
public final class PhoneUtil {
	private static PhoneUtil instance;
	private final Context context;

	private PhoneUtil(Context context) {
		// Keeping only the application context lets the singleton outlive whichever Activity
		// created it.
		this.context = context.getApplicationContext();
	}

	/**
	 * The first caller's context is used, and later contexts are ignored.
	 */
	public static synchronized PhoneUtil getInstance(Context context) {
		if (instance == null) {
			instance = new PhoneUtil(context);
		}
		return instance;
	}

	/**
	 * 运营商唯一标识（IMSI）
	 */
	public String getIMSI() {
		return NetConfig.getIMSI(context);
	}

	/**
	 * 手机品牌
	 */
	public String geteBrand() {
		return Build.BRAND;
	}

	/**
	 * 手机型号（UA）
	 */
	public String getPhoneUA() {
		return Build.MODEL;
	}

	/**
	 * 屏幕信息
	 */
	public DisplayMetrics getScreenInfo() {
		return context.getResources().getDisplayMetrics();
	}

	public int dp2px(int dp) {
		return ViewUtil.dip2px(context, dp);
	}

	/**
	 * SD卡是否可用
	 */
	public static boolean isHaveSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * SD卡可用空间（字节）
	 */
	public static long getAvailableExternalMemorySize() {
		// Counts the bytes available to the app, not the total free blocks.
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
	}
}
