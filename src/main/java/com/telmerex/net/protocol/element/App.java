package com.telmerex.net.protocol.element;

/**
 * Plain holder with no JSON methods. The numeric fields are boxed, so any of them may be null.
 */
public class App {
	
	public Long resId;		// 资源 ID		     	
	public String logo;		// APP logo		     	
	public String category;		// APP 分类		     	
	public Byte resType;		// APP 类型 		     	
	public String applicationName;		// APP 应用名称		     	
	public Byte score;		// APP 评分		     	
	public String appPackage;		// APP 包名		     	
	public String appUrl;		// APP 下载 URL		     	
	public String appEntry;		// APP 应用入口		
	
}
