/*
 * Adds a picture URL to the base resource, extending both JSON conversions of ResBase by one key.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Radio extends ResBase{
	/**
	 * 图片URL
	 */
	public String resPic;

	@Override
	public JSONObject toJSON(JSONObject jsonRoot) {
		// Creating the root first lets the super call and resPic write into one returned object.
		if(jsonRoot == null) jsonRoot = new JSONObject();
		super.toJSON(jsonRoot);

		try {
			jsonRoot.put("resPic", resPic);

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
		}

	}
}
