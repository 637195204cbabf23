package com.telmerex.net.protocol.element;

/**
 * Plain holder without JSON methods. childrenCount is boxed and may be null.
 */
public class Category {
	
	public Long resId;		// 资源 ID		     	
	public String resName;		// 资源名称		     	
	public String resDesc;		// 资源简介		     	
	public String resPic;		// 资源 LOGO		     	
	public Byte resType;		// 资源 TYPE		     	
	public Integer childrenCount;		// 子分类数量		
	
}
