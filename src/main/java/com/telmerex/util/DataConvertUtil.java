/*
 * Converts dp to pixels and turns strings into boolean, int, long or a non-blank string. Null,
 * blank or unparseable input falls back to the caller's default instead of throwing.
 */
package com.telmerex.util;

import android.content.Context;

public class DataConvertUtil {
	/**
	 * Screen density, read from the first caller's context on first use and cached for all later
	 * calls.
	 */
	private static float mScale = 0.0f;	
	/**
	 * 根据密度比例转换dp
	 * @param context
	 * @param dpVal
	 * @return
	 */
    public static int dip2px(Context context, int dpVal)
    {  
    	if(mScale==0){
    		mScale = context.getResources().getDisplayMetrics().density;
    	}
        // Adding 0.5 before truncation rounds to the nearest pixel, for example 10 dp at density
        // 1.5 gives 15.5, which truncates to 15.
        return (int) (dpVal * mScale + 0.5f);  
    }
    /**
     * 把String类型转化为Boolean类型
     */
    public static boolean getBoolean(String str, Boolean defVaule){
		boolean result = defVaule;
		try {
			if(str!=null && str.trim().length()>0){
				// Parses the untrimmed string, so only "true" in any letter case gives true. "
				// true" or "yes" gives false, not the default.
				result = Boolean.valueOf(str);
			}
		} catch (Exception e) {
		}
		return result;
	}
    /**
     * 把String类型转化为int类型
     */
    public static int getInt(String str,int defValue){
		int result = defValue;
		try {
			if(str!=null&&str.trim().length()>0){
				// The string is not trimmed before parsing, so " 5" or "12a" throws and the
				// default is returned.
				result = Integer.valueOf(str);
			}		
			
		} catch (Exception e) {
		}
		return result;
	}
    /**
     *
     * @Description:把String类型转化为Long类型。
     *
     * @param str 传入要转换的字符串
     * @param defVaule Long 默认值
     * @return
     */
    public static long getLong(String str, Long defVaule){
		long result = defVaule;
		try {
			if(str!=null&&str.trim().length()>0){
				// Same rule as getInt: padded or non-numeric text falls back to the default.
				result = Long.valueOf(str);
			}			
		} catch (Exception e) {
		}
		return result;
	}
    /**
     *
     * @Description:将String字符串作一下修饰，如果为空则用默认值填充，否则直接返回。
     *
     * @param str 传入字符串
     * @param defVaule String 默认值
     * @return
     */
    public static String getString(String str, String defVaule){
		String result = defVaule;
		try {
			// Null or whitespace-only input yields the default. Any other string is returned
			// unchanged, surrounding spaces included.
			if(str!=null&&str.trim().length()>0){
				result = str;
			}			
		} catch (Exception e) {
		}
		return result;
	}
}
