/*
 * Adds a singer, validity, price, two boolean states and a ring id string to ResBase. ColorRing
 * converts them to and from JSONObject, and CmdCrList returns lists of it.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 彩铃
 * 
 */
public class ColorRing extends ResBase{
    public String singer; // 歌手
    public String validity; // 有效期
    public String price; // 价格
    public boolean isDefault;// 是否为缺省彩铃
    public boolean canUse;// 是否可用,true可用,false不可用
    public String colorRingId;

    @Override
    public void fromJSON(JSONObject json) {
        if (json != null) {
            super.fromJSON(json);
            singer = JSONUtil.getString(json, "singer", null);
            validity = JSONUtil.getString(json, "validity", null);
            price = JSONUtil.getString(json, "price", null);
            isDefault = JSONUtil.getBoolean(json, "isDefault", false);
            canUse = JSONUtil.getBoolean(json, "canUse", false);
            colorRingId = JSONUtil.getString(json, "colorRingId", null);
        }
    }

    @Override
    public JSONObject toJSON(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        super.toJSON(json);
        try {
            json.put("singer", singer);
            json.put("validity", validity);
            json.put("price", price);
            json.put("isDefault", isDefault);
            json.put("canUse", canUse);
            json.put("colorRingId", colorRingId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
