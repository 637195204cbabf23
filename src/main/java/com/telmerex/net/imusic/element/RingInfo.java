/*
 * Holds a ring's numeric id, name, source and listening URLs, and play time; no behavior.
 */
package com.telmerex.net.imusic.element;

public class RingInfo {
	/**
	 * 返回铃声ID
	 */
	public int ringId;
	/**
	 * 返回铃声名称
	 */
	public String name;
	/**
	 * 歌曲原始url
	 */
	public String         ringUrl;
	/**
	 * 铃声监听URL
	 */
	public String      ringListenUrl;
	/**
	 * 播放时长
	 */
	public Integer        playTime;
}
