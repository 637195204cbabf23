// 中国移动 CMM SDK（cmsc 音乐 SDK jar）中 GetAppInfo 的替身（stand-in）：原 SDK 无法获得，这里只写 InitCmm2 用到的成员。
package com.cmsc.cmmusic.init;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class GetAppInfo {

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	// 取不到 IMSI 时按空串处理
	public static String getIMSI(String imsi) {
		return imsi == null ? "" : imsi;
	}

	// 应用在 AndroidManifest 的 meta-data "cmmusic_appid" 中登记的 appID
	public static String getAppid(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object appid = info.metaData == null ? null : info.metaData.get("cmmusic_appid");
			return appid == null ? "" : String.valueOf(appid);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// 应用签名证书的 MD5（十六进制）
	public static String getSign(Context context) {
		try {
			Signature[] sigs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (sigs == null || sigs.length == 0) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(sigs[0].toByteArray())) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getSDKVersion() {
		return "1.0.0";
	}
}
