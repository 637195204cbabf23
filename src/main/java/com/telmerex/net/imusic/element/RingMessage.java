package com.telmerex.net.imusic.element;

/**
 * 铃声返回结果
 *
 */
public class RingMessage {
	/**
	 * 结果展示
	 */
	public String keyword;
	/**
	 * 消息
	 */
	public String       message;
}
