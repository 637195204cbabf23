/*
 * A ring or song resource that adds picture, score, singer, album, play time, tags and lyric to
 * the base record, and extends both JSON conversions.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Ring extends ResBase {
	/**
	 * 图片URL
	 */
	public String resPic;
	/**
	 * 资源评分
	 */
	public Integer resScore;	
	/**
	 * 歌手
	 */
	public String singer;
	/**
	 * 专辑名称
	 */
	public String album;
	/**
	 * 播放时长
	 */
	public Integer playTime;
	/**
	 * 标签名列表
	 */
	public Flag flag;
	/**
	 * 歌词
	 */
	public String		lyric;

	@Override
	public JSONObject toJSON(JSONObject jsonRoot) {
		if(jsonRoot == null) jsonRoot = new JSONObject();
		// The base keys are written first into the same root, then the ring's own keys, including
		// the tag object serialized into a new JSONObject.
		super.toJSON(jsonRoot);

		try {
			jsonRoot.put("flag", flag.toJSON(null));
			jsonRoot.put("resPic", resPic);
			jsonRoot.put("resScore", resScore);
			jsonRoot.put("singer", singer);
			jsonRoot.put("album", album);
			jsonRoot.put("playTime", playTime);
			jsonRoot.put("lyric", lyric);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonRoot;
	}

	@Override
	public void fromJSON(JSONObject jsonRoot) {
		if(jsonRoot!=null) {
			super.fromJSON(jsonRoot);
			// A new Flag is made on every parse and given whatever getJSONObject returns for the
			// flag key. resScore and playTime default to 0.
			flag = new Flag();
			flag.fromJSON(JSONUtil.getJSONObject(jsonRoot,"flag"));
			resPic = JSONUtil.getString(jsonRoot,"resPic",null);
			resScore = JSONUtil.getInt(jsonRoot,"resScore",0);
			singer = JSONUtil.getString(jsonRoot,"singer",null);
			album = JSONUtil.getString(jsonRoot,"album",null);
			playTime = JSONUtil.getInt(jsonRoot,"playTime",0);
			lyric = JSONUtil.getString(jsonRoot,"lyric",null);

		}
	}
	
	
}
