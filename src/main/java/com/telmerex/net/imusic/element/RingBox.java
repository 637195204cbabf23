/*
 * A ring box resource: picture, visit count, validity and price strings, default and usable flags,
 * an id string and a nested list of ColorRing entries. Both JSON methods layer these keys on top
 * of ResBase, and the nested color rings are converted through their own toJSON and fromJSON.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//铃盒
public class RingBox extends ResBase {
	/**
	 * 图片URL
	 */
	public String resPic;
	/**
	 * 访问量
	 */
	public Integer visitCount;
	/**
	 * 有效期
	 */
	public String validity;
	/**
	 * 资费
	 */
	public String price;
	/**
	 * 是否默认
	 */
	public boolean isDefault;
	/**
	 * 是否可用
	 */
	public boolean canUse;
	/**
	 * 铃盒ID
	 */
	public String colorRingId;
	/**
	 * 彩铃列表
	 */
	public List<ColorRing> colorRingList;
	/**
	 * Each nested ColorRing is written into a new object and collected under colorRingList, after
	 * the base keys and scalar fields.
	 */
	@Override
	public JSONObject toJSON(JSONObject jsonRoot) {
		if(jsonRoot == null) jsonRoot = new JSONObject();
		super.toJSON(jsonRoot);

		try {
			jsonRoot.put("resPic", resPic);
			jsonRoot.put("visitCount", visitCount);
			jsonRoot.put("validity", validity);
			jsonRoot.put("price", price);
			jsonRoot.put("isDefault", isDefault);
			jsonRoot.put("canUse", canUse);
			jsonRoot.put("colorRingId", colorRingId);
			JSONArray jsonColorRingList = new JSONArray();
			for(ColorRing ring : colorRingList){
				JSONObject jsonRing = ring.toJSON(null);
				jsonColorRingList.put(jsonRing);
			}
			jsonRoot.put("colorRingList", jsonColorRingList);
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
			visitCount = JSONUtil.getInt(jsonRoot,"visitCount",0);
			validity = JSONUtil.getString(jsonRoot,"validity",null);
			price = JSONUtil.getString(jsonRoot,"price",null);
			isDefault = JSONUtil.getBoolean(jsonRoot,"isDefault",false);
			canUse = JSONUtil.getBoolean(jsonRoot,"canUse",false);
			colorRingId = JSONUtil.getString(jsonRoot,"colorRingId",null);
			// colorRingList is replaced by an empty list on every parse, so a missing array yields
			// an empty list rather than null or stale entries.
			colorRingList = new ArrayList<ColorRing>();
			JSONArray jsonColorRingList = JSONUtil.getJSONArray(jsonRoot,"colorRingList");
			if(jsonColorRingList != null) {
				// Each index adds exactly one ColorRing, so the list length equals the array
				// length. An element whose read throws JSONException is still added, unparsed.
				for(int i = 0;i<jsonColorRingList.length();i++){
					ColorRing colorRing = new ColorRing();
					try {
						colorRing.fromJSON((JSONObject) jsonColorRingList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					colorRingList.add(colorRing);
				}
			}

		}
	}
}
