/*
 * Holds finished commands under caller-chosen ids, with a lifetime for each cmdId read from
 * properties files. init reads the classpath cache.properties, then an app asset of the same name,
 * then cache_protocol.debug from the external storage root; later sources overwrite earlier keys,
 * and the key "default" sets the fallback lifetime. addCache stores a soft reference with its time
 * of storage, and getCache returns it until the lifetime passes or the collector clears it. init
 * must run before addCache or getCache, because getCacheTime reads commandMap directly.
 */
package com.telmerex.net;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 数据缓存类。
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class Cache {
	private static Cache cache;
	// Each inner map holds exactly one timestamp-to-reference entry, because addCache replaces the
	// whole inner map for an id.
	private static Map<String, Map<Long, SoftReference<ICommand>>> cacheMap;

	/** 默认缓存时间，5分钟 */
	private static long defaultCacheTime = 5 * 60 * 1000;
	/** 存放各个协议的缓存设置 */
	private static Map<String, Long> commandMap = null;

	/**
	 * 是否初始化
	 */
	public static boolean isInit() {
		return commandMap != null;
	}

	/**
	 * 初始化缓存设置
	 * 
	 * @param context
	 */
	public static void init(Context context) {
		if (commandMap == null) {
			commandMap = new HashMap<String, Long>();
		}
		// Clearing lets a repeated init reload the settings, but defaultCacheTime keeps its last
		// loaded value.
		commandMap.clear();

		try {
			InputStream input = null;
			// 【工程项目内置的缓存配置文件】
			input = Cache.class.getClassLoader().getResourceAsStream(
					"cache.properties");
			if (input != null) {
				Log.info("=====获取内置Cache配置文件信息=====");
				getCacheConfig(input);

				input.close();
				Log.info("=====获取内置Cache配置文件信息结束=====");
			}

			// 【Application 内置的缓存配置文件】
			String[] files = context.getAssets().list("");
			if (Arrays.asList(files).contains("cache.properties")) {
				input = context.getAssets().open("cache.properties");
				if (input != null) {
					Log.info("=====获取 Application 内置的 Cache 配置文件信息=====");
					getCacheConfig(input);

					input.close();
					Log.info("=====获取 Application 内置的 Cache 配置文件信息结束=====");
				}
			}

			// 【SD 卡中位于根目录下用于调试的缓存配置文件】
			if (Environment.MEDIA_MOUNTED
					.equals(Environment.getExternalStorageState())) {
				File sdCard = Environment.getExternalStorageDirectory();

				String[] sdFiles = sdCard.list();
				if (sdFiles != null && Arrays.asList(sdFiles).contains("cache_protocol.debug")) {
					Log.info("=====获取 SD 卡中用于调试的 Cache 配置文件信息=====");

					String file = sdCard.getPath();
					file += (file.endsWith("/")) ? "cache_protocol.debug"
							: "/cache_protocol.debug";
					input = new FileInputStream(new File(file));
					getCacheConfig(input);

					input.close();
					Log.info("=====获取 SD 卡中用于调试的 Cache 配置文件信息结束=====");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置缓存时间
	 * 
	 * @param input
	 */
	private static void getCacheConfig(InputStream input) {
		if (input != null) {
			Properties config = new Properties();

			try {
				config.load(input);

				for (Enumeration iter = config.propertyNames(); iter
						.hasMoreElements();) {
					String key = (String) iter.nextElement();

					if ("default".equals(key)) {
						// Values must be decimal longs in milliseconds, for example 1001=60000
						// keeps cmd 1001 for one minute; a malformed value throws
						// NumberFormatException, which this catch does not handle.
						defaultCacheTime = Long.valueOf((String) config
								.get(key));
						Log.info("默认缓存设置：" + defaultCacheTime);
					} else {
						commandMap.put(key, Long.valueOf((String) config
								.get(key)));
						Log.info(key + "=" + commandMap.get(key));
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized static Cache getInstance() {
		if (cache == null) {
			cache = new Cache();
		}

		return cache;
	}

	/**
	 * 构造方法私有化
	 * 
	 */
	private Cache() {
		// The constructor resets the shared static map; getInstance calls it only once.
		cacheMap = new HashMap();
	}

	/**
	 * 设置缓存
	 * 
	 * @param id
	 *            缓存生成的id，当从缓存中获取数据的时候，以此id从缓存中获取对应的数据
	 * @param obj
	 *            生成的缓存对象
	 */
	public synchronized void addCache(String id, ICommand obj) {
		if (cacheMap == null) {
			cacheMap = new HashMap<String, Map<Long, SoftReference<ICommand>>>();
		}

		Long cacheTime = getCacheTime(obj);
		Log.info(id + " 的缓存配置为：" + cacheTime);

		// 把不需要缓存的协议过滤掉
		if (cacheTime != 0) {
			Map<Long, SoftReference<ICommand>> cacheData = new HashMap<Long, SoftReference<ICommand>>();
			cacheData.put(System.currentTimeMillis(), new SoftReference<ICommand>(
					obj));
			cacheMap.put(id, cacheData);
		}

	}

	/**
	 * 获取缓存时间
	 * 
	 * @param obj
	 */
	private long getCacheTime(ICommand obj) {
		// commandMap is read without a null check, so init must have run.
		long cacheTime = defaultCacheTime;
		/* 判断当前协议 cmd 是否有指定的缓存配置，没有则使用默认配置 */
		if (commandMap.containsKey(obj.getCmdId())) {
			cacheTime = commandMap.get(obj.getCmdId());
		}
		return cacheTime;
	}

	/**
	 * 获取缓存
	 * 
	 * @param id
	 *            缓存生成的id，当从缓存中获取数据的时候，以此id从缓存中获取对应的数据
	 * @return 生成的缓存对象
	 */
	public synchronized ICommand getCache(String id) {
		ICommand cache = null;

		if (cacheMap != null && cacheMap.containsKey(id)) {
			Map<Long, SoftReference<ICommand>> cacheData = cacheMap.get(id);

			// Takes the single entry that addCache put in the inner map.
			Map.Entry<Long, SoftReference<ICommand>> entry = cacheData.entrySet()
					.iterator().next();

			cache = entry.getValue().get();
			if (cache != null) {
				// The lifetime is looked up again at read time, so a reloaded configuration
				// applies to entries that are already stored.
				Long cacheTime = getCacheTime(cache);
				if (cacheTime >= 0l
						&& Math.abs(System.currentTimeMillis() - entry.getKey()) >= cacheTime) {
					// 超过缓存生命期
					cacheMap.remove(id);
					cache = null;
				}
			} else {
				cacheMap.remove(id);
				Log.info("缓存的对象 " + id + " 已被系统回收");
			}
		} else {
			Log.info("尚未缓存指定对象：" + id);
		}

		return cache;
	}

}
