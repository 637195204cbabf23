/*
 * Collects device details: the IMEI through NetConfig, memory and CPU from the /proc text files,
 * and screen pixels from PhoneUtil's DisplayMetrics. The /proc readers print and swallow errors,
 * returning a partial map or Build.HARDWARE instead of throwing.
 */
package com.telmerex.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.net.NetConfig;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 设备信息
 */
public final class DeviceUtil {
	private DeviceUtil() {
	}

	public static String getIMEI(Context context) {
		return NetConfig.getIMEI(context);
	}

	/**
	 * /proc/meminfo 中的内存信息，如 MemTotal、MemFree（单位KB）
	 */
	public static Map<String, Long> getMemoryInfo(Context context) {
		Map<String, Long> info = new HashMap<String, Long>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Splitting on runs of colons and whitespace turns "MemTotal:   1896436 kB"
					// into MemTotal, 1896436 and kB, so values are in kB.
					String[] items = line.split("[:\\s]+");
					if (items.length >= 2) {
						// A non-numeric value throws out of the loop, so only entries read before
						// that line are returned.
						info.put(items[0], Long.valueOf(items[1]));
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * CPU型号（/proc/cpuinfo 的 Hardware、Processor 或 model name），读不到时为 Build.HARDWARE
	 */
	public static String getCPU() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Splitting at most once keeps any colons inside the value; whichever of the
					// three keys appears first in the file is returned.
					String[] items = line.split("\\s*:\\s*", 2);
					if (items.length == 2 && (items[0].equals("Hardware") || items[0].equals("Processor")
							|| items[0].equals("model name"))) {
						return items[1];
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Build.HARDWARE;
	}

	/**
	 * 屏幕分辨率 {宽, 高}（像素）
	 */
	public static int[] getScreenResolution(Context context) {
		DisplayMetrics dm = PhoneUtil.getInstance(context).getScreenInfo();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}
}
