/*
 * Holds a resource's id, name, alias and type code, with no behavior.
 */
package com.telmerex.net.imusic.element;

public class ResInfo {
	/**
	 * 资源ID
	 */
	public Long resId;
	/**
	 * 资源名称
	 */
	public String resName;
	/**
	 * 资源别名
	 */
	public String       flag;
	/**
	 * 资源类型
	 */
	public Integer         resType;
}
