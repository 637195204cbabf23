package com.telmerex.net.protocol.element;

/**
 * Plain holder. resType is a primitive byte that defaults to 0, unlike the boxed fields.
 */
public class Ring {
	
	public Long resId;     	// 资源id
	public String resName;     	// 资源名称
	public String resDesc;     	// 资源描述
	public byte resType;     	// 资源类型
	public String resPic;     	// 资源Logo
	public Integer playTime;    // 资源播放时间
	public Integer resScore;    // 资源评分
	public String album;        // 资源所属专辑 
	public String singer;       // 资源所属歌手 
	
	public Flag flag;
	
}
