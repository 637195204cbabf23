package com.telmerex.net.imusic.element;

/**
 * Module entry where moduleType, updateFlag and requireExit each hold one of the small codes
 * listed below.
 */
public class ModuleInfo {
	/**
	 * 模块标识id
	 */
	public Integer moduleId;
	/**
	 * 模块名称
	 */
	public String moduleName;
	/**
	 * moduleType:0 不动作  1 apk  2 jar 3 jar2客户端清理缓存
	 */
	public Integer moduleType;
	/**
	 * 模块版本
	 */
	public String moduleVer;
	/**
	 * 下载地址
	 */
	public String moduleUrl;
	/**
	 * 描叙
	 */
	public String describe;
	
	/**
	 * 0不强制更新 1强制更新 2不用更新
	 */
	public Integer updateFlag;
	
	/**
	 * 0不需要退出客户端，1需要退出客户端
	 */
	public Integer requireExit;
	
}
