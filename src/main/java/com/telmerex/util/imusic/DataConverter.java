/*
 * Turns network Ring and ColorRing items into PlayModel entries. It copies id, type, name and
 * singer, plus the ring's flag or the color ring's price, and sets the caller's play type and
 * isPlaying; null input yields null.
 */
package com.telmerex.util.imusic;

import com.telmerex.model.PlayModel;
import com.telmerex.net.imusic.element.ColorRing;
import com.telmerex.net.imusic.element.Ring;

/**
 * 网络资源转换为播放对象
 */
public final class DataConverter {
	private DataConverter() {
	}

	/**
	 * 歌曲/铃音 转 播放对象
	 * @param musicType 播放类型（PlayModel.TYPE_*）
	 * @param isPlaying 是否为要播放的那首
	 */
	public static PlayModel RingToPlayModule(Ring ring, int musicType, boolean isPlaying) {
		if (ring == null) {
			return null;
		}
		PlayModel model = new PlayModel();
		model.resID = ring.resId;
		model.type = ring.resType;
		model.musicName = ring.resName;
		model.songerName = ring.singer;
		if (ring.flag != null) {
			// The flag is kept as JSON text from toJSON(null).toString(); with no flag, model.flag
			// keeps PlayModel's default.
			model.flag = ring.flag.toJSON(null).toString();
		}
		model.musicType = musicType;
		model.isPlaying = isPlaying;
		return model;
	}

	/**
	 * 彩铃 转 播放对象
	 */
	public static PlayModel colorRingToPlayModule(ColorRing colorRing, int musicType, boolean isPlaying) {
		if (colorRing == null) {
			return null;
		}
		PlayModel model = new PlayModel();
		model.resID = colorRing.resId;
		model.type = colorRing.resType;
		model.musicName = colorRing.resName;
		model.songerName = colorRing.singer;
		model.price = colorRing.price;
		model.musicType = musicType;
		model.isPlaying = isPlaying;
		return model;
	}
}
