/*
 * Record, built on EntityBase, of one cached string value under resKey, with its cache time, a
 * main or auxiliary type flag, and the main key it belongs to.
 */
package com.telmerex.module.db.entity;

import com.telmerex.module.db.EntityBase;

public class CacheEntity extends EntityBase{

	/**
	 * 主插件配置
	 */
	public final static int TYPE_MAIN=0;
	/**
	 * 副插件配置
	 */
	public final static int TYPE_AUX=1;
	public String resKey;
	public String value;
	public Long cacheTime;
	public int type;
	/**
	 * 注册相应主插件标识
	 */
	public String mainResKey;
}
