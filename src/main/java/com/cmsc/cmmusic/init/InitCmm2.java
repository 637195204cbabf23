/*
 * Decides whether a SIM needs to be registered with a remote init service and runs that
 * registration, returning a table whose "code" entry is "0" on success. A per-slot marker file
 * (cmsc0.si or cmsc1.si) holds the stored IMSI, and a mismatch or missing file leads to a server
 * check and then registration. initCmm reads both slots' subscriber IDs, init1 picks which slots
 * to try, and init15 checks the carrier and marker file. init2 then picks a registration path: a
 * direct HTTP call through a proxy (initCMWAP), or an SMS followed by polling (initSMS).
 */
package com.cmsc.cmmusic.init;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.telmerex.net.NetConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Hashtable;

public class InitCmm2 {

	/**
	 * Reset to 0 at the start of each initSMS call and raised once per poll; being static, it is
	 * shared by every caller.
	 */
	protected static int counter = 0;// 对初始化次数进行统计

	/**
	 * Set false before polling in initSMS and true when polling stops, on success or after the
	 * tenth try.
	 */
	protected static boolean flag = false;// 标识符，true--跳出while

	/**
	 * 判断初始化过没有
	 * 
	 * @param mContext
	 * @return 不需要(否)
	 */
	protected static boolean initCheck(Context mContext) {
		// Stays true unless the stored IMSI no longer matches or the server reports no record for
		// this SIM.
		boolean blag = true;// true---不需要再初始化
		// The slot index chosen here selects both the subscriber ID that is read and the marker
		// file that is checked, so the two always refer to the same slot.
		int which = NetMode.simWhichConnected(mContext);
		Log.i("SDK_LW_CMM", "which---" + which);
		// 手机默认net sim
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// When subId finds no active subscription, an invalid subscription ID is passed to
		// createForSubscriptionId.
		String imsi = tm.createForSubscriptionId(subId(mContext, which)).getSubscriberId();
		Log.i("SDK_LW_CMM", "imsi---" + imsi);

		File file = null;
		// Only 0 maps to cmsc0.si; any other value, including an error value, falls through to
		// cmsc1.si.
		if (which == 0) {
			file = new File("/data/data/" + GetAppInfo.getPackageName(mContext) + "/cmsc0.si");
		} else {
			file = new File("/data/data/" + GetAppInfo.getPackageName(mContext) + "/cmsc1.si");
		}
		if (file.exists()) {
			// The IMSI form produced by GetAppInfo.getIMSI is compared with what XZip.fromZIP
			// returns for this slot; a match means this SIM was registered before.
			if (GetAppInfo.getIMSI(imsi).equals(XZip.fromZIP(mContext, which))) {
				Log.i("SDK_LW_CMM", "not need initialize ...");
			} else {
				Log.i("SDK_LW_CMM", "sim is changed");
				Toast.makeText(mContext, "需要初始化", Toast.LENGTH_LONG).show();
				blag = false;
			}
		} else {
			// With no marker file, the server is asked whether it already knows this IMSI; a "0"
			// answer writes the marker so the next call takes the file branch.
			Hashtable<String, String> ht = httpUrlConnection(
					mContext,
					NetMode.WIFIorMOBILE(mContext),
					NetConfig.getStringConfig("cmmInitUrl", "http://203.0.113.10:90") + "/wapServer/checksmsinitreturn",
					imsi);
			String result = ht.get("code");
			// A non-200 response leaves the table empty, so result is null here and this counts as
			// "no record".
			if ("0".equals(result)) {
				XZip.toZIP(mContext, GetAppInfo.getIMSI(imsi), which);
				Log.i("SDK_LW_CMM", "server have pid");
			} else {
				Log.i("SDK_LW_CMM", "server have no pid");
				Toast.makeText(mContext, "需要初始化", Toast.LENGTH_LONG).show();
				blag = false;
			}
		}
		return blag;
	}

	// 卡槽对应的 subscription id（原为 MTK Gemini 按卡槽的接口）
	private static int subId(Context c, int slot) {
		// Maps a slot index to its subscription ID, falling back to INVALID_SUBSCRIPTION_ID when
		// the slot holds no active subscription.
		SubscriptionInfo info = SubscriptionManager.from(c).getActiveSubscriptionInfoForSimSlotIndex(slot);
		return info == null ? SubscriptionManager.INVALID_SUBSCRIPTION_ID : info.getSubscriptionId();
	}

	/**
	 * Gathers device details for logging, reads each inserted slot's subscriber ID, and returns
	 * code "4" when neither slot yields one. Otherwise it hands both IDs to init1.
	 */
	protected static Hashtable<String, String> initCmm(Context mContext) {
		Hashtable<String, String> result = null;
		String sima = "";
		String simb = "";
		String devicemodel = Build.MODEL;
		String release = Build.VERSION.RELEASE;
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = tm.getDeviceId();
		// A null subscriber ID is turned into "" below, so later checks only have to test for the
		// empty string.
		boolean hasSimA = NetMode.simInserted(0);
		boolean hasSimB = NetMode.simInserted(1);
		if(hasSimA){
			sima = tm.createForSubscriptionId(subId(mContext, 0)).getSubscriberId();
			if (sima == null) sima = "";
		}
		if(hasSimB){
			simb = tm.createForSubscriptionId(subId(mContext, 1)).getSubscriberId();
			if (simb == null) simb = "";
		}
		Log.i("SDK_LW_CMM", "===========CMO_S_lightweight_Acmefone Version_1.0.0_20130121.sc===========");
		Log.i("SDK_LW_CMM", "initCmm calling");
		Log.i("SDK_LW_CMM", "appID=" + GetAppInfo.getAppid(mContext));
		Log.i("SDK_LW_CMM", "devicemodel=" + devicemodel + ", deviceID="
				+ deviceID + ", release=" + release + ", subscriberID="
				+ sima + "_" + simb);
		// An emulator is only logged; initialisation continues as on a device.
		if ("sdk".equals(devicemodel)) {
			Log.i("SDK_LW_CMM", "google_sdk...模拟器运行...not apn setting");
		}
		if ("".equals(sima) && "".equals(simb)) {
			result = new Hashtable<String, String>();
			result.put("code", "4");
			result.put("desc", "无SIM卡");
		} else {
			result = init1(mContext, sima, simb);
		}
		return result;
	}


	/**
	 * An empty string marks an absent SIM. With two SIMs, both are registered, and slot 0's result
	 * wins when its code is "0". Otherwise slot 1's successful result is used, or code "-1" if
	 * both failed. For example, slot 0 returning "3" and slot 1 returning "0" gives slot 1's
	 * table.
	 */
	protected static Hashtable<String, String> init1(Context mContext,
			String sim0, String sim1) {
		Hashtable<String, String> res = null;
		if (!"".equals(sim0)) {
			if (!"".equals(sim1)) {
				Log.i("SDK_LW_CMM", "sim sim");
				res = init15(mContext, sim0, 0);
				Hashtable<String, String> res1 = init15(mContext, sim1, 1);
				Log.i("SDK_LW_CMM", "code-0:" + res.get("code"));
				Log.i("SDK_LW_CMM", "code-1:" + res1.get("code"));
				// Slot 1 is still initialised even when slot 0 succeeds; its result is only
				// logged.
				if ("0".equals(res.get("code"))) {
				} else {
					if ("0".equals(res1.get("code"))) {
						res = res1;
					} else {
						res = new Hashtable<String, String>();
						res.put("code", "-1");
						res.put("desc", "未知错误1");
					}
				}
			} else {
				Log.i("SDK_LW_CMM", "sim null");
				res = init15(mContext, sim0, 0);
			}
		} else {
			if (!"".equals(sim1)) {
				Log.i("SDK_LW_CMM", "null sim");
				res = init15(mContext, sim1, 1);
			} else {
				Log.i("SDK_LW_CMM", "null null");
				res = new Hashtable<String, String>();
				res.put("code", "4");
				res.put("desc", "无sim卡");
			}
		}
		return res;
	}

	/**
	 * Expects simx to have at least five characters and sim to be 0 or 1. Returns code "3" for a
	 * network code outside the accepted set, or code "0" at once when the marker file already
	 * matches. Otherwise the server is asked first, with registration through init2 only when the
	 * server has no record.
	 */
	protected static Hashtable<String, String> init15(Context mContext,
			String simx, int sim) {
		Hashtable<String, String> result = null;
		File file = null;
		// 判断这个手机的sim是否为中移动的sim
		String sub = simx.substring(3, 5);
		if ("00".equals(sub) || "02".equals(sub) || "07".equals(sub)) {
		} else {
			result = new Hashtable<String, String>();
			result.put("code", "3");
			result.put("desc", "非中国移动SIM卡");
			return result;
		}
		// 判断是否有该cmsc0.si文件，主要判断是否初始化过
		// sim判断
		if (sim == 0) {
			file = new File("/data/data/" + GetAppInfo.getPackageName(mContext)
					+ "/cmsc0.si");
		}
		if (sim == 1) {
			file = new File("/data/data/" + GetAppInfo.getPackageName(mContext)
					+ "/cmsc1.si");
		}
		// A file that exists but holds a different IMSI means another SIM now sits in this slot,
		// so registration is redone.
		if (file.exists()) {
			// 判断cmsc0.si文件和imsi是否相等，主要判断存储虚拟sim与sim是否相等
			if (GetAppInfo.getIMSI(simx).equals(XZip.fromZIP(mContext, sim))) {
				// 相等，已初始化
				Log.i("SDK_LW_CMM", "the same file");
				Log.i("SDK_LW_CMM", "init success");
				result = new Hashtable<String, String>();
				result.put("code", "0");
				result.put("desc", "初始化成功");
			} else {
				// 不相等
				Log.i("SDK_LW_CMM", "difference file");
				Log.i("SDK_LW_CMM", "sim is changed, initiating");
				result = init2(mContext, simx, sim);
				// The marker is rewritten only on success, so a failed attempt leaves the old IMSI
				// and the next call retries.
				if ("0".equals(result.get("code"))) {
					// 返回值为0，则保存imsi
					XZip.toZIP(mContext, GetAppInfo.getIMSI(simx), sim);
					Log.i("SDK_LW_CMM", "init success");
				}
			}
		} else {
			// The server's own table is returned on success, so its desc text reaches the caller
			// unchanged.
			Hashtable<String, String> ht = httpUrlConnection(
					mContext,
					NetMode.WIFIorMOBILE(mContext),
					NetConfig.getStringConfig("cmmInitUrl", "http://203.0.113.10:90") + "/wapServer/checksmsinitreturn",
					simx);
			String result1 = ht.get("code");
			if ("0".equals(result1)) {
				Log.i("SDK_LW_CMM", "server heve pid");
				XZip.toZIP(mContext, GetAppInfo.getIMSI(simx), sim);
				result = ht;
			} else {
				Log.i("SDK_LW_CMM", "server heve no pid, initiating");

				result = init2(mContext, simx, sim);
				if ("0".equals(result.get("code"))) {
					// 返回值为0，则保存imsi
					XZip.toZIP(mContext, GetAppInfo.getIMSI(simx), sim);
					Log.i("SDK_LW_CMM", "init success");
				}

			}
		}
		return result;
	}

	/**
	 * Chooses the registration path from the network mode reported by NetMode.WIFIorMOBILE. Any
	 * mode outside the four known constants yields code "2".
	 */
	protected static Hashtable<String, String> init2(Context mContext,
			String imsi, int sim) {
		Hashtable<String, String> ht = null;
		String netmode = NetMode.WIFIorMOBILE(mContext);
		if (Constants.CMWAP.equals(netmode)) {
			int sim0 = NetMode.simWhichConnected(mContext);
			// The proxied HTTP path is only used when the active data connection belongs to the
			// same slot as the SIM being registered; otherwise that SIM registers by SMS.
			if (sim0 == sim) {
				Log.i("SDK_LW_CMM", "netmode cmwap on_" + sim);
				ht = initCMWAP(mContext, netmode, imsi);
			} else {
				Log.i("SDK_LW_CMM", "netmode cmwap");
				ht = initSMS(mContext, netmode, imsi, sim);
			}
		} else if (Constants.CMNET.equals(netmode)
				|| Constants.WIFI.equals(netmode)
				|| Constants.OTHER.equals(netmode)) {
			Log.i("SDK_LW_CMM", "netmode cmnet wifi other");
			ht = initSMS(mContext, netmode, imsi, sim);
		} else {
			Log.i("SDK_LW_CMM", "netmode--" + netmode);
			ht = new Hashtable<String, String>();
			ht.put("code", "2");
			ht.put("desc", "请检查网络连接");
		}
		return ht;
	}

	// 鉴权
	protected static Hashtable<String, String> initCMWAP(Context mContext,
			String netmode, String imsi) {
		// A single proxied request to the wapinit2 endpoint with no retry; its table is returned
		// as is.
		Hashtable<String, String> ht = httpUrlConnectionwap(mContext, netmode,
				NetConfig.getStringConfig("cmmInitUrl", "http://203.0.113.10:90") + "/wapServer/wapinit2", imsi);
		return ht;
	}

	// 鉴权
	protected static Hashtable<String, String> initSMS(Context mContext,
			String netmode, String imsi, int sim) {
		// 发短信指定端口
		SmsManager.getSmsManagerForSubscriptionId(subId(mContext, sim)).sendTextMessage("1065800000", null, "CMO_S="
				+ GetAppInfo.getIMSI(imsi), null, null);

		// The pause gives the SMS time to reach the service before the first status poll.
		Log.i("SDK_LW_CMM", "sendSMS sleep");
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e1) {
			Log.e("SDK_LW_CMM", e1.getMessage(), e1);
		}
		// Resetting both statics here makes each call poll up to ten times, whatever an earlier
		// call left behind.
		flag = false;// true---跳出while
		counter = 0;
		Hashtable<String, String> ht = new Hashtable<String, String>();
		// Polls run back to back with no pause between them, each one bounded by the 30-second
		// timeouts in httpUrlConnection.
		while (!flag) {
			counter++;
			Log.i("SDK_LW_CMM", "initSMS " + counter);
			ht = httpUrlConnection(mContext, netmode,
					NetConfig.getStringConfig("cmmInitUrl", "http://203.0.113.10:90") + "/wapServer/checksmsinitreturn",
					imsi);
			String result = ht.get("code");
			if ("0".equals(result)) {
				flag = true;
				break;
			} else {
				// 循环10次
				if (counter >= 10) {
					flag = true;
					break;
				}
			}
		}
		return ht;
	}

	// cmnet鉴权
	protected static Hashtable<String, String> httpUrlConnection(
			Context c, String netMode, String address, String imsi) {
		// Sends an authenticated POST and returns code and desc parsed from the reply. A non-200
		// status returns an empty table, and any exception returns code "-2".
		Hashtable<String, String> ht = new Hashtable<String, String>();
		HttpURLConnection httpConn = null;
		try {
			Log.i("SDK_LW_CMM", "url------------" + address);
			URL url = new URL(address);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setConnectTimeout(30 * 1000);// 30s
			httpConn.setReadTimeout(30 * 1000);// 30s
			httpConn.setUseCaches(false);// 不用缓存
			httpConn.setRequestMethod("POST");// POST
			// 验明正身
			httpConn.addRequestProperty("Authorization", "OEPAUTH realm=\"OEP\""
					+ ",IMSI=\"" + GetAppInfo.getIMSI(imsi) + "\""
					+ ",appID=\"" + GetAppInfo.getAppid(c) + "\""
					+ ",pubKey=\"" + GetAppInfo.getSign(c) + "\""
					+ ",netMode=\"" + netMode + "\""
					+ ",packageName=\"" + GetAppInfo.getPackageName(c) + "\""
					+ ",version=\"" + GetAppInfo.getSDKVersion() + "\"");
			// POST请求的正文
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version='1.0' encoding='UTF-8'?>");
			sb.append("<request>");
			sb.append("<request>");
			String str = sb.toString();
			// 将POST正文进行UTF-8编码
			byte[] requestStringBytes = str.getBytes("UTF-8");
			// The length is measured on the UTF-8 bytes, not on the string, so it matches what is
			// written below.
			httpConn.setRequestProperty("Content-length", ""
					+ requestStringBytes.length);
			httpConn.setRequestProperty("Accept", "*/*");
			httpConn.setRequestProperty("Content-Type", "*/*");
			httpConn.setRequestProperty("Connection", "Keep-Alive");
			httpConn.setRequestProperty("Accept-Charset", "UTF-8");
			// 向服务器写数据
			OutputStream outputStream = httpConn.getOutputStream();
			outputStream.write(requestStringBytes);
			outputStream.flush();
			// 状态码不为200，则返回空结果
			int responseCode = httpConn.getResponseCode();
			Log.i("SDK_LW_CMM", "-----" + responseCode);
			if (200 == responseCode) {
				int count;
				// 读取返回的数据
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				// Reads in 1024-byte chunks until end of stream, so bodies of any size are
				// collected whole.
				while ((count = httpConn.getInputStream().read(data, 0, 1024)) != -1) {
					outStream.write(data, 0, count);
				}
				// 解析数据
				String y = new String(outStream.toByteArray(), "UTF-8");
				// Each parse gets a fresh stream built from the same bytes, because parsing
				// consumes the stream it reads.
				String code = PullXMLTool.pull2Result(PullXMLTool
						.byte2InputStream(y.getBytes("UTF-8")));
				String desc = PullXMLTool.pull2ResultDesc(PullXMLTool
						.byte2InputStream(y.getBytes("UTF-8")));
				ht.put("code", code);
				ht.put("desc", desc);
			}
		} catch (Exception e) {
			Log.e("SDK_LW_CMM", e.getMessage(), e);
			ht.put("code", "-2");
			ht.put("desc", "connection timeout and so on");
		}
		return ht;
	}

	// cmwap鉴权
	protected static Hashtable<String, String> httpUrlConnectionwap(
			Context c, String netMode, String address, String imsi) {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		HttpURLConnection httpConn = null;
		// Same request as httpUrlConnection, but routed through a fixed HTTP proxy address on port
		// 80.
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
				"10.0.0.172", 80));
		try {
			Log.i("SDK_LW_CMM", "url------------" + address);
			URL url = new URL(address);
			httpConn = (HttpURLConnection) url.openConnection(proxy);
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setConnectTimeout(30 * 1000);// 30s
			httpConn.setReadTimeout(30 * 1000);// 30s
			httpConn.setUseCaches(false);// 不用缓存
			httpConn.setRequestMethod("POST");// POST
			// 验明正身
			httpConn.addRequestProperty("Authorization", "OEPAUTH realm=\"OEP\""
					+ ",IMSI=\"" + GetAppInfo.getIMSI(imsi) + "\""
					+ ",appID=\"" + GetAppInfo.getAppid(c) + "\""
					+ ",pubKey=\"" + GetAppInfo.getSign(c) + "\""
					+ ",netMode=\"" + netMode + "\""
					+ ",packageName=\"" + GetAppInfo.getPackageName(c) + "\""
					+ ",version=\"" + GetAppInfo.getSDKVersion() + "\"");
			// POST请求的正文
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version='1.0' encoding='UTF-8'?>");
			sb.append("<request>");
			sb.append("<request>");
			String str = sb.toString();
			// 将POST正文进行UTF-8编码
			byte[] requestStringBytes = str.getBytes("UTF-8");
			httpConn.setRequestProperty("Content-length", ""
					+ requestStringBytes.length);
			httpConn.setRequestProperty("Accept", "*/*");
			httpConn.setRequestProperty("Content-Type", "*/*");
			httpConn.setRequestProperty("Connection", "Keep-Alive");
			httpConn.setRequestProperty("Accept-Charset", "UTF-8");
			// 向服务器写数据
			OutputStream outputStream = httpConn.getOutputStream();
			outputStream.write(requestStringBytes);
			outputStream.flush();
			// 状态码不为200，则返回空结果
			int responseCode = httpConn.getResponseCode();
			Log.i("SDK_LW_CMM", "-----" + responseCode);
			// As in httpUrlConnection, any other status leaves the table empty and callers see a
			// null code.
			if (200 == responseCode) {
				int count;
				// 读取返回的数据
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				while ((count = httpConn.getInputStream().read(data, 0, 1024)) != -1) {
					outStream.write(data, 0, count);
				}
				// 解析数据
				String y = new String(outStream.toByteArray(), "UTF-8");
				String code = PullXMLTool.pull2Result(PullXMLTool
						.byte2InputStream(y.getBytes("UTF-8")));
				String desc = PullXMLTool.pull2ResultDesc(PullXMLTool
						.byte2InputStream(y.getBytes("UTF-8")));
				ht.put("code", code);
				ht.put("desc", desc);

			}
		} catch (Exception e) {
			Log.e("SDK_LW_CMM", e.getMessage(), e);
			ht.put("code", "-2");
			ht.put("desc", "connection timeout and so on");
		}
		return ht;
	}

}
