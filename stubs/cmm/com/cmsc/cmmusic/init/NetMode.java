// 中国移动 CMM SDK（cmsc 音乐 SDK jar）中 NetMode 的替身（stand-in）：原 SDK 无法获得，这里只写 InitCmm2 用到的成员，
// 双卡信息取自标准的 SubscriptionManager。
package com.cmsc.cmmusic.init;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

public class NetMode {

	// simInserted(int) 没有 Context 参数，由 InitCmmInterface.initCmmEnv 设置
	static Context context;

	// 当前承载数据连接的卡槽（0/1）
	public static int simWhichConnected(Context c) {
		SubscriptionInfo info = SubscriptionManager.from(c).getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId());
		return info == null || info.getSimSlotIndex() < 0 ? 0 : info.getSimSlotIndex();
	}

	// 当前联网方式：Constants.WIFI / CMWAP / CMNET / OTHER，无网络时为空串
	public static String WIFIorMOBILE(Context c) {
		NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return Constants.WIFI;
		}
		String apn = info.getExtraInfo() == null ? "" : info.getExtraInfo().toLowerCase();
		if (apn.contains(Constants.CMWAP)) {
			return Constants.CMWAP;
		}
		return apn.contains(Constants.CMNET) ? Constants.CMNET : Constants.OTHER;
	}

	public static boolean simInserted(int slot) {
		return SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(slot) != null;
	}
}
