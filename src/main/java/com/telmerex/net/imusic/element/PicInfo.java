/*
 * Holds one picture address as a string, with no behavior.
 */
package com.telmerex.net.imusic.element;

public class PicInfo {
	/**
	 * 图片后台地址
	 */
	public String picUrl;
}
