/*
 * A singer resource that adds picture, gender, region and song count to the base record, layered
 * on ResBase in both JSON directions.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Singer extends ResBase {
	/**
	 * 图片URL
	 */
	public String resPic;
	/**
	 * 歌手性别:2男，1女，3组合
	 */
	public String gender;
	/**
	 * 地域
	 */
	public String areaName;
	/**
	 * 歌曲数量
	 */
	public Integer songNum;

	@Override
	public JSONObject toJSON(JSONObject jsonRoot) {
		if(jsonRoot == null) jsonRoot = new JSONObject();
		super.toJSON(jsonRoot);

		try {
			jsonRoot.put("resPic", resPic);
			jsonRoot.put("gender", gender);
			jsonRoot.put("areaName", areaName);
			jsonRoot.put("songNum", songNum);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonRoot;
	}

	@Override
	public void fromJSON(JSONObject jsonRoot) {
		if(jsonRoot!=null) {
			super.fromJSON(jsonRoot);
			resPic = JSONUtil.getString(jsonRoot,"resPic",null);
			gender = JSONUtil.getString(jsonRoot,"gender",null);
			areaName = JSONUtil.getString(jsonRoot,"areaName",null);
			// songNum defaults to -1, not 0, so a missing count stays distinct from a singer with
			// zero songs. gender stays a string code.
			songNum = JSONUtil.getInt(jsonRoot,"songNum",-1);

		}
	}
}
