/*
 * A text resource that adds one content string to the base record in both JSON directions.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Text extends ResBase {
	/**
	 * 文本内容
	 */
	public String content;

	@Override
	public JSONObject toJSON(JSONObject jsonRoot) {
		if(jsonRoot == null) jsonRoot = new JSONObject();
		super.toJSON(jsonRoot);

		try {
			jsonRoot.put("content", content);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonRoot;
	}

	@Override
	public void fromJSON(JSONObject jsonRoot) {
		if(jsonRoot!=null) {
			super.fromJSON(jsonRoot);
			// Unlike the other string fields, content falls back to an empty string rather than
			// null when missing.
			content = JSONUtil.getString(jsonRoot,"content","");
		}
	}
}
