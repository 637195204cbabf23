// 中国移动 CMM SDK（cmsc 音乐 SDK jar）中 InitCmmInterface 的替身（stand-in）：原 SDK 无法获得，
// initCmmEnv 交给同包 InitCmm2 的 SIM 注册流程，返回其结果（code / desc）。
package com.cmsc.cmmusic.init;

import android.content.Context;

import java.util.Hashtable;

public class InitCmmInterface {

	public static Hashtable<String, String> initCmmEnv(Context context) {
		NetMode.context = context.getApplicationContext();
		return InitCmm2.initCmm(context);
	}
}
