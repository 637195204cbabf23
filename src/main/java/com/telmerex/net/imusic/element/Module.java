package com.telmerex.net.imusic.element;

/**
 * 模块管理
 * */
public class Module {
	//模块id
	public String moduleKey;
	//模块版本号
	public String moduleVersion;
	//模块下载地址
	public String moduleUrl;
}
