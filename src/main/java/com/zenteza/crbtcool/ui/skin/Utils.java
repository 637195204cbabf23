/*
 * Converts size strings and numbers between dp and pixels, using the display density from the
 * given Context. ThemeXmlParser uses getPxValue and dp2px to turn theme values into pixels.
 */
package com.zenteza.crbtcool.ui.skin;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * 使用dp的单位 px。这是符合标准的转换方法
	 * 
	 * @param dp
	 *            (Density-independent Pixels) - 抽象单位, 指dpi为160的屏幕上一“点”
	 *            ， 一般的 240 * 320的分辨率，每个dp是 0.75 px 的pixle
	 * @return 返回px
	 */
	public static int dp2px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to nearest for non-negative input: 10dp at density
		// 0.75 is 7.5 + 0.5, which gives 8 px.
		return (int) (dp * scale + 0.5);
	}

	/**
	 * 通过此方法，采用配置信息中的说明，转换为px单位。 例如xml中描述为10dip或10dp将按屏幕密度换算为px，
	 * 10px则不转换
	 * 
	 * @return 格式化后的值
	 */
	public static float getPxValue(Context context, String value) {
		// Empty input returns 0, and text that fails to parse returns Integer.MIN_VALUE as a
		// float.
		float result = Integer.MIN_VALUE;
		if (TextUtils.isEmpty(value)) {
			return 0;
		}
		try {
			// At density 2, "10dip" and "10dp" both give 20, while "10px" and "10" both give 10.
			if (value.endsWith("dip")) {
				result = dp2px(context, Float.valueOf(value.substring(0,
						value.length() - 3)));
			} else if (value.endsWith("dp")) {
				value.substring(0, value.length() - 2);
				result = dp2px(context, Float.valueOf(value.substring(0,
						value.length() - 2)));
			} else if (value.endsWith("px")) {
				result = Float.valueOf(value.substring(0, value.length() - 2));
			} else {
				result = Float.valueOf(value);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static int parserNumber(Context context, String size_data,
			String specFieldName) {
		// Integer.MAX_VALUE is returned when size_data is null or is not digits followed by
		// non-digits, so "1.5dp" and "-3px" both give it.
		int result = Integer.MAX_VALUE;
		if (size_data != null) {
			Pattern number = Pattern.compile("^(\\d+)(\\D*)$");
			Matcher matcher = number.matcher(size_data);
			if (matcher.find()) {
				String valueStr = matcher.group(1);
				String unit = matcher.group(2);
				result = Integer.parseInt(valueStr);
				List<String> unitList = Arrays.asList("dip", "dp", "px");
				// Conversion happens only when specFieldName names a target unit: "20dp" with
				// target "px" at density 2 becomes 40, "45px" with target "dp" at density 1.5
				// becomes 30, and matching units are left as they are.
				if (specFieldName != null && unitList.contains(specFieldName)) {
					// 判断是否需要转换
					List<String> dpList = Arrays.asList("dip", "dp");
					// dp转为px
					if (dpList.contains(unit.toLowerCase())
							&& !dpList.contains(specFieldName)) {
						result = dp2px(context, result);
					} else if ("px".equals(unit.toLowerCase())
							&& !"px".equals(specFieldName)) {
						result = px2dp(context, result);
					}

				}
			}
		}
		return result;
	}

	public static int px2dp(Context context, int px) {

		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5);
	}
}
