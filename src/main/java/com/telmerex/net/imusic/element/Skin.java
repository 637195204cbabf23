/*
 * Holds a skin's id, name, description, preview image URL, file size and file URL, with no
 * behavior.
 */
package com.telmerex.net.imusic.element;

public class Skin {
	/**
	 * 皮肤ID
	 */
	public Integer id;
	/**
	 * 皮肤名称
	 */
	public String name;
	/**
	 * 皮肤描述
	 */
	public String       desc;
	/**
	 * 皮肤缩略图地址
	 */
	public String      previewPic;
	/**
	 * 皮肤文件大小 
	 */
	public Integer        fileSize;
	/**
	 * 皮肤文件地址
	 */
	public String      fileUrl;
}
