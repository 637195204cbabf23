/*
 * Keeps player settings as strings in one static map shared across the process, with typed getters
 * that parse each value when asked. initConfig fills built-in defaults, then overlays
 * player.properties from the classpath, from the app assets and from the external storage root, in
 * that order, so a key in a later source replaces the earlier value. setConfig and isDownloadPlay
 * change entries at runtime.
 */
package com.telmerex.music.imp;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * 音乐播放器配置参数类
 */
public final class MusicPlayerConfig {

	private static final Map<String, String> configMap = new HashMap<String, String>();
	/**
	 * Accepts unsigned decimals such as 0.8 or .5; a sign or exponent fails the match, and
	 * getFloat then returns 0.
	 */
	private static final Pattern floatPattern = Pattern.compile("^\\d*\\.?\\d+$");
	private static final Pattern integerPattern = Pattern.compile("^\\d*$");

	/**
	 * Example: the default maxPlay "0.8" matches and yields 0.8f, while "-1" fails and yields 0.
	 */
	public static Float getFloat(String name) {
		Float v = 0f;
		String value = configMap.get(name);
		if (floatPattern.matcher(value).find()) {
			v = Float.valueOf(value);
		}
		return v;
	}

	/**
	 * Only unsigned digit strings parse; a digit string beyond int range, such as 3000000000,
	 * matches the pattern but makes Integer.valueOf throw NumberFormatException.
	 */
	public static Integer getInteger(String name) {
		Integer v = 0;
		String value = configMap.get(name);
		if (isDigits(value)) {
			v = Integer.valueOf(value);
		}
		return v;
	}

	private static boolean isDigits(String str) {
		return integerPattern.matcher(str).find();
	}
	
	public static Long getLong(String name) {
		Long v = 0l;
		String value = configMap.get(name);
		if (isDigits(value)) {
			v = Long.valueOf(value);
		}
		return v;
	}

	public static String getString(String name) {
		return configMap.get(name);
	}

	public static void initConfig(Context context) {
		// Any key already present, including one put by setConfig, turns the whole load into a
		// no-op.
		if (configMap.isEmpty()) {
			try {
				// 配置默认值
				configMap.put("onlinemusic", "online");				// 默认走在线播放(online)，如果走下载播放（download）
				configMap.put("onlineCacheFile", "RAM");
				configMap.put("bufferSize", "5");
				configMap.put("bufferKB", "50");
				configMap.put("meantime", "1000");
				configMap.put("readSize", "2048");
				configMap.put("maxPlay", "0.8");
				configMap.put("morePlayer", "true");
				configMap.put("computingTime", "true");

				InputStream filename = MusicPlayerConfig.class.getClassLoader().getResourceAsStream("com/telmerex/music/imp/player.properties");
				loadProperties(filename);
				// The asset root is listed first, because open would throw for a missing file.
				if (Arrays.asList(context.getAssets().list("")).contains("player.properties")) {
					filename = context.getAssets().open("player.properties");
					loadProperties(filename);
				}
				
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					String path = Environment.getExternalStorageDirectory().getPath();
					path += path.endsWith("/") ? "player.properties" : "/player.properties";
					if (new File(path).exists()) {
						filename = new FileInputStream(path);
						loadProperties(filename);
					}
				}
				if(filename!=null)
					filename.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies every key of the stream into the map, replacing same-named entries; an unreadable
	 * stream adds nothing, because load fails before the copy starts.
	 */
	private static void loadProperties(InputStream filename) {
		if (filename != null) {
			Properties configFile = new Properties();
			try {
				configFile.load(filename);
				Enumeration<?> enumProp = configFile.propertyNames(); 
				while (enumProp.hasMoreElements()) {
					String key = (String) enumProp.nextElement();  
					configMap.put(key, configFile.getProperty(key));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * true stores "download" under onlinemusic and false stores "online".
	 */
	public static void isDownloadPlay(boolean playType) {
		configMap.put("onlinemusic", playType ? "download" : "online");
	}
	
	public static void setConfig(String key,String value){
		configMap.put(key, value);
	}

	private MusicPlayerConfig() {}
}
