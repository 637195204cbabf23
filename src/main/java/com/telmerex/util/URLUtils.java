/*
 * Maps a page type code to a URL that NetConfig holds under a fixed key.
 */
package com.telmerex.util;

import android.content.Context;

import com.telmerex.net.NetConfig;

public final class URLUtils {
	public static final int TYPE_INFORMATION = 1;
	public static final int TYPE_INFORMATION_COLLUMN = 2;
	public static final int TYPE_INFORMATION_DETAIL = 3;
	public static final int TYPE_PLAYER = 4;
	public static final int TYPE_ONLINE = 5;
	public static final int TYPE_ONLINE_BOTTOM = 6;

	private static final String DEFAULT_BASE_URL = "http://203.0.113.10:8000/public/redirectpage.aspx";
	private static final String URL_BASE = "%s?ua=%s&sw=%d&sh=%d&type=%d&businessId=%d&skin=%s";

	/**
	 * Only TYPE_INFORMATION, TYPE_ONLINE and TYPE_ONLINE_BOTTOM map to a key; every other type
	 * returns null here.
	 */
	public static String geturl(Context mContext,int type){
		switch (type) {
		case URLUtils.TYPE_INFORMATION:
			return NetConfig.getStringConfig("infoUrl", null);
		case URLUtils.TYPE_ONLINE:
			return NetConfig.getStringConfig("onlineUpUrl", null);
		case URLUtils.TYPE_ONLINE_BOTTOM:
			return NetConfig.getStringConfig("onlineDownUrl", null);
		default:
			return null;
		}
	}
	
	/**
	 * Private, so the class is used only through its static members.
	 */
	private URLUtils() {
	}
}
