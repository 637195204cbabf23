// 中国移动 CMM SDK（cmsc 音乐 SDK jar）中 Constants 的替身（stand-in）：原 SDK 无法获得，这里只写 InitCmm2 用到的网络方式常量。
package com.cmsc.cmmusic.init;

public class Constants {

	public static final String CMWAP = "cmwap";

	public static final String CMNET = "cmnet";

	public static final String WIFI = "wifi";

	public static final String OTHER = "other";
}
