package com.zenteza.crbtcool.ui.skin;

import java.util.ArrayList;

/**
 * 皮肤 xml 中 &lt;animation name type&gt; 定义的动画，frame 类型由若干帧图片组成
 */
public class AnimInfo {

	public String name;
	/** 动画类型，目前只支持 frame */
	public String type;
	public ArrayList<Frame> frames;

	/** &lt;frame source duration/&gt;：帧图片文件名与显示时长(毫秒) */
	public static class Frame {
		public String source;
		public Integer duration;
	}
}
