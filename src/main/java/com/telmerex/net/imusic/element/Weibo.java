/*
 * Holds one post's author nickname, text, publish time and source.
 */
package com.telmerex.net.imusic.element;

public class Weibo {
	/**
	 * 微博名称
	 */
	public String nickname;
	/**
	 * 微博内容
	 */
	public String text;
	/**
	 * 发表时间
	 */
	public String publishTime;
	/**
	 * 微博来源
	 */
	public String source;
}
