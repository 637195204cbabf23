/*
 * Holds a process-wide, static key/value configuration for networking code, built by init from
 * layered sources. init first stores the client version, device identifiers, network type and
 * screen size. readProperties then loads a classpath netConfig.properties, an assets
 * netConfig.properties, persisted SharedPreferences values and, for debuggable builds, a debug
 * file on external storage, and each later source overwrites keys from the earlier ones. Values
 * from files and persistence are stored as Strings, so the typed getters convert them. setConfig
 * updates the map and can persist values, but keys from the debug file stay pinned while "debug"
 * is true.
 */
package com.telmerex.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class NetConfig {

	/**
	 * Shared map behind every getter. It is null until init runs, and each init call replaces it
	 * with a fresh map.
	 */
	private static Map<String, Object> configMap;

	/**
	 * Keys and values read from the debug file on external storage. It is created lazily, init
	 * does not clear it, and setConfig checks it to leave those keys unchanged.
	 */
	private static Map<String, Object> debugConfigMap;

	/**
	 * SharedPreferences file that setConfig writes to and getPersistenceCfg reads back.
	 */
	private static final String NETCONFIG_SP_NAME = "imusic_netConfig";

	/**
	 * Application context captured by init; persistence and the telephony lookups depend on it.
	 */
	public static Context appContext = null;

	private static TelephonyManager telephonyManager;
	//*********************初始化参数变量名称**************************
	public static final String CONFIG_HTTP_URL = "httpUrl";
	public static final String CONFIG_HTTP_PORT = "httpPort";
	public static final String CONFIG_CLIENT_VER = "clientVer";
	public static final String CONFIG_LOG_UPLOAD_URL = "logUploadUrl";
	public static final String CONFIG_UPLOAD_LOG = "uploadLog";
	public static final String CONFIG_COLOR_RING = "colorRing";
	public static final String CONFIG_AUTO_COLOR_RING = "autoColorRing";
	public static final String CONFIG_UA = "ua";
	public static final String CONFIG_COMMEND_TEXT = "commendText";
	//推荐好友邀请短信
	public static final String CONFIG_SHARE_TEXT = "shareText";
	public static final String CONFIG_CARD_PLAY_MODEL = "cardPlayModel";
	public static final String CONFIG_NO_CARD_PLAY_MODEL = "noCardPlayModel";
	public static final String CONFIG_ON_LINE_AD_CATALOG = "onlineAdCatalog";
	public static final String CONFIG_ISAUTHONTICATED = "isAuthenticated";
	public static final String CONFIG_NETWORK_TYPE = "networkType";
	public static final String CONFIG_USER_AUTHORIZE_SERVICE_CLASS = "user_authorize_service";
	public static final String CONFIG_SCREEN_WIDTH = "screenWidth";
	public static final String CONFIG_SCREEN_HEIGHT = "screenHeight";
	//*********************快速调用********************************
	public static int getIntConfig(String cfgName, int defVal) {
		// Returns an Integer value as is, or parses a String made only of digits; anything else
		// keeps defVal. For example "8080" gives 8080, while "-1" fails the digit check and
		// returns defVal.
		Object objInt = getConfig(cfgName);
		if (objInt != null) {
			if (objInt instanceof Integer) {
				defVal = (Integer) objInt;
			} else if (objInt instanceof String && TextUtils.isDigitsOnly(((String) objInt))) {
				defVal = Integer.valueOf((String) objInt);
			}
		}
		return defVal;
	}

	/**
	 * A String is parsed with Boolean.valueOf, so "TRUE" gives true but any other text, such as
	 * "yes", gives false rather than defVal. Only a missing key or another type returns defVal.
	 */
	public static boolean getBooleanConfig(String cfgName, boolean defVal) {
		Object objBoolean = getConfig(cfgName);
		if (objBoolean != null) {
			if (objBoolean instanceof Boolean) {
				defVal = ((Boolean) objBoolean).booleanValue();
			} else if (objBoolean instanceof String) {
				defVal = Boolean.valueOf((String) objBoolean);
			}
		}
		return defVal;
	}

	/**
	 * Same conversion rules as getIntConfig, but only a Long or a digit String is accepted, so an
	 * Integer stored under the key returns defVal.
	 */
	public static long getLongConfig(String cfgName, Long defVal) {
		Object objLong = getConfig(cfgName);
		if (objLong == null) {
			return defVal;
		} else if (objLong instanceof Long) {
			return ((Long) objLong).longValue();
		} else if (objLong instanceof String && TextUtils.isDigitsOnly((String) objLong)) {
			return Long.valueOf((String) objLong);
		}
		return defVal;
	}

	/**
	 * Any non-null value goes through toString, so an Integer screen width of 1080 comes back as
	 * "1080".
	 */
	public static String getStringConfig(String cfgName, String defVal) {
		Object objString = getConfig(cfgName);
		return objString != null ? objString.toString() : defVal;
	}

	//*********************基本操作********************************
	public static Object getConfig(String cfgName) {
		Object o;
		// Before init the map is null, so every getter logs an error and falls back to its
		// default.
		if (configMap == null) {
			Log.error("the net config(" + cfgName + ") was not initialized, do init() before using NetConfig");
			o = null;
		} else {
			o = configMap.get(cfgName);
		}
		return o;
	}

	/**
	 * Stores the value in memory and optionally writes it to SharedPreferences. A null or empty
	 * name is only logged.
	 */
	@SuppressWarnings("boxing")
	public static void setConfig(String cfgName, Object cfgVal, boolean isPersistence) {
		if (cfgName == null || cfgName.length() == 0) {
			Log.info("parameter is null:setConfig()");
		} else {
			// 调试模式下，调试配置文件中的值不被覆盖
			if (getBooleanConfig("debug", false) && debugConfigMap != null && debugConfigMap.containsKey(cfgName)) {
				return;
			}
			// The in-memory value is replaced even when persistence is not requested.
			configMap.put(cfgName, cfgVal);
			// Only Integer, String, Boolean, Float and Long are written; other types stay in
			// memory only. On the next init getPersistenceCfg reads them back as Strings, so
			// Integer 5 returns as "5", which getIntConfig still parses.
			if (isPersistence && appContext != null) {
				// Mode 0 is Context.MODE_PRIVATE.
				SharedPreferences.Editor sharedata = appContext.getSharedPreferences(NETCONFIG_SP_NAME, 0).edit();
				if (cfgVal instanceof Integer) {
					sharedata.putInt(cfgName, (Integer) cfgVal);
				} else if (cfgVal instanceof String) {
					sharedata.putString(cfgName, (String) cfgVal);
				} else if (cfgVal instanceof Boolean) {
					sharedata.putBoolean(cfgName, (Boolean) cfgVal);
				} else if (cfgVal instanceof Float) {
					sharedata.putFloat(cfgName, (Float) cfgVal);
				} else if (cfgVal instanceof Long) {
					sharedata.putLong(cfgName, (Long) cfgVal);
				}
				// commit writes synchronously, so the calling thread waits for the disk write.
				sharedata.commit();
			}
		}
	}

	/**
	 * Returns "wifi" for a Wi-Fi connection and the active network's extra info string for other
	 * types. It returns null when there is no active network or airplane mode is on.
	 */
	public static String getNetworkType(Context context) {
		String reuslt = null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cm.getActiveNetworkInfo();

		if (netinfo != null && !isAirplaneMode(context)) {
			if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
				reuslt = "wifi";
			} else {
				reuslt = netinfo.getExtraInfo();
			}
		}
		Log.info("networkType=" + reuslt);
		return reuslt;
	}

	public static boolean isAirplaneMode(Context paramContext) {
		// Reads the system airplane-mode setting and treats a missing value as off.
		return Settings.System.getInt(paramContext.getContentResolver(), "airplane_mode_on", 0) != 0;
	}

	/**
	 * Returns false for a null context, airplane mode, no active network, or a network that is
	 * neither connected nor connecting.
	 */
	public static boolean isNetworkConnectivity(Context paramContext) {
		boolean isconnect = false;
		if (paramContext != null) {
			ConnectivityManager cm = (ConnectivityManager) paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netinfo = cm.getActiveNetworkInfo();
			isconnect = !(isAirplaneMode(paramContext) || netinfo == null || !netinfo.isConnectedOrConnecting());
		}
		return isconnect;
	}

	//*********************测试数据********************************
	public static void loadTestData() {
	}

	/**
	 * Must run before the other methods. Calling it again discards every in-memory value and
	 * rebuilds the map from its sources.
	 */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
		configMap = new HashMap<String, Object>();
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		}

		try {
			PackageManager mPackageManager = context.getPackageManager();
			PackageInfo packInfo = mPackageManager.getPackageInfo(context.getPackageName(), 0);
			// The new map holds no "debug" key yet, so setConfig does not skip this key.
			setConfig(CONFIG_CLIENT_VER, packInfo.versionName, false);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Device values go in before readProperties, so properties, persisted or debug entries
		// with the same keys override them.
		getDeviceInfo(context);
		readProperties(appContext);
	}

	@SuppressWarnings("boxing")
	private static void getDeviceInfo(Context context) {
		// These puts go straight to the map, bypassing setConfig's debug check and persistence.
		configMap.put("imei", getIMEI(context));
		configMap.put("imsi", getIMSI(context));
		configMap.put(CONFIG_NETWORK_TYPE, getNetworkType(appContext));
		Log.debug("init completed cacheConfigMap:" + configMap);

		try {
			DisplayMetrics metric = new DisplayMetrics();
			WindowManager wm = ((WindowManager) context.getSystemService("window"));
			wm.getDefaultDisplay().getMetrics(metric);
			int w = metric.widthPixels;
			int h = metric.heightPixels;
			configMap.put(CONFIG_SCREEN_WIDTH, w);
			configMap.put(CONFIG_SCREEN_HEIGHT, h);
		} catch (Exception e) {
			// On failure the sizes are stored as the String "0", which getIntConfig still parses
			// to 0. On success they are Integers.
			configMap.put(CONFIG_SCREEN_WIDTH, "0");
			configMap.put(CONFIG_SCREEN_HEIGHT, "0");
		}
	}

	/**
	 * True once init has created the map.
	 */
	public static boolean isInit() {
		return configMap != null;
	}

	/**
	 * Copies every persisted entry into the map as a String, overriding values from the properties
	 * files loaded before it.
	 */
	private static void getPersistenceCfg() {
		if (appContext == null) {
			Log.info("NetConfig getPersistData method is returned,appContent is null ");
			return;
		}

		SharedPreferences sharedata = appContext.getSharedPreferences(NETCONFIG_SP_NAME, 0);
		Map<String, ?> oldSettings = sharedata.getAll();
		if (oldSettings != null && oldSettings.size() > 0) {
			for (String item : oldSettings.keySet()) {
				configMap.put(item, String.valueOf(oldSettings.get(item)));
				Log.debug("get config(" + item + "=" + String.valueOf(oldSettings.get(item) + ") form sp"));
			}
		}

	}

	public static String getIMEI(Context context) {
		// When no TelephonyManager is cached yet, it comes from appContext, so init must have set
		// appContext first.
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		}
		String imei = telephonyManager.getDeviceId();
		Log.debug("getIMEI() imei=" + imei);
		return imei;
	}

	public static String getIMSI(Context context) {
		String imsi = null;
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		}
		// If manufacturer plus model contains "htc" and the SIM is absent or unknown, the
		// subscriber id is not requested and the result falls back to the placeholder below.
		int state = telephonyManager.getSimState();
		String phoneModel = android.os.Build.MANUFACTURER + android.os.Build.MODEL;
		//处理HTC的手机可能获取不了IMSI
		if (phoneModel.toLowerCase().contains("htc") && (state == TelephonyManager.SIM_STATE_ABSENT || state == TelephonyManager.SIM_STATE_UNKNOWN)) {
			Log.info("can't get the imsi");
		} else {
			imsi = telephonyManager.getSubscriberId();
		}

		// A null or empty id becomes a fixed placeholder, so callers never receive null or an
		// empty string.
		if (TextUtils.isEmpty(imsi)) {
			imsi = "00000000000000";
		}

		Log.debug("getIMSI() imsi=" + imsi);
		return imsi;
	}

	/**
	 * The source order sets precedence: classpath file, assets file, SharedPreferences, then the
	 * debug file. An IOException from any step ends the method and skips the later sources.
	 */
	private static void readProperties(Context context) {
		InputStream in;
		try {
			ClassLoader classLoader = NetConfig.class.getClassLoader();
			in = classLoader.getResourceAsStream("netConfig.properties");
			if (in != null) {
				Log.info("=====获取内置的联网配置信息=====");
				getPropertiesInfo(in, false);
				in.close();
				Log.info("=====获取内置的联网配置信息结束=====");
			}
			// list("") lists the assets root, so open is tried only when the file is present.
			String[] fileNames = context.getAssets().list("");
			if (Arrays.asList(fileNames).contains("netConfig.properties")) {
				in = context.getAssets().open("netConfig.properties");
				if (in != null) {
					Log.info("=====获取 Application 内置的联网配置信息=====");
					getPropertiesInfo(in, false);
					in.close();
					Log.info("=====获取 Application 内置的联网配置信息结束=====");
				}
			}

			getPersistenceCfg();

			// The debug file is read only for debuggable builds with mounted external storage.
			if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
					&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File f = new File(Environment.getExternalStorageDirectory().getPath() + "/imusic_network.debug");
				if (f.exists()) {
					Log.info("=====获取 SD 卡中用于调试的联网配置文件信息=====");
					InputStream in2 = new FileInputStream(f);
					// Passing isDebug as true records these keys in debugConfigMap, which leaves
					// them unchanged by setConfig while "debug" is true.
					getPropertiesInfo(in2, true);
					in2.close();
					Log.info("=====获取 SD 卡中用于调试的联网配置文件信息结束=====");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every value is stored as a String. Properties.load reads the whole stream before any put, so
	 * a load failure adds nothing.
	 */
	private static void getPropertiesInfo(InputStream in, boolean isDebug) {
		Properties properties = new Properties();
		try {
			properties.load(in);

			Enumeration<?> en = properties.propertyNames();
			while (en.hasMoreElements()) {
				String strKey = (String) en.nextElement();
				configMap.put(strKey, String.valueOf(properties.get(strKey)));
				if (isDebug) {
					if (debugConfigMap == null) {
						debugConfigMap = new HashMap<String, Object>();
					}
					debugConfigMap.put(strKey, String.valueOf(properties.get(strKey)));
				}
				Log.info("read config:" + strKey + "=" + properties.get(strKey));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only static members are used, and the private constructor prevents instances.
	 */
	private NetConfig() {
	}
}
