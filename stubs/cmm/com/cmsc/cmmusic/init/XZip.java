// 中国移动 CMM SDK（cmsc 音乐 SDK jar）中 XZip 的替身（stand-in）：原 SDK 无法获得，这里只写 InitCmm2 用到的成员。
// 已初始化的 IMSI 压缩保存在应用数据目录的 cmsc0.si / cmsc1.si 中（即 InitCmm2 检查的 /data/data/<包名>/cmscN.si）。
package com.cmsc.cmmusic.init;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class XZip {

	private static File file(Context c, int sim) {
		return new File(c.getApplicationInfo().dataDir, "cmsc" + sim + ".si");
	}

	public static String fromZIP(Context c, int sim) {
		try {
			InputStream in = new InflaterInputStream(new FileInputStream(file(c, sim)));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e("SDK_LW_CMM", "fromZIP", e);
			return "";
		}
	}

	public static void toZIP(Context c, String imsi, int sim) {
		try {
			OutputStream out = new DeflaterOutputStream(new FileOutputStream(file(c, sim)));
			out.write(imsi.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Log.e("SDK_LW_CMM", "toZIP", e);
		}
	}
}
