package com.telmerex.net.imusic.element;

/**
 * Result of a gift attempt, where kind holds one of the three codes below.
 */
public class PresentInfo {
	/**
	 * 1赠送成功 2赠送失败 3不开放赠送
	 */
	public Integer        kind;
	
	/**
	 * 提示内容
	 */
	public String         message;
	
	/**
	 * 资源ID
	 */
	public Long resId;
	
	/**
	 * 资源名称
	 */
	public String      resName;
	
	/**
	 * 资源类型
	 */
	public Integer        resType;
	
}
