/*
 * Maps a set of integer permission and price flags to and from a JSONObject. Each key equals its
 * field name. Every field is a primitive int, so the object is never missing a value on either
 * side.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.JSONAble;
import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 权限标志
 */
public class Flag implements JSONAble {

    public int crFlag;  //0不可用1可设置彩铃
    public int downFlag; //0不可下载1可下载
    public int crListenFlag;  //0不可试听 1彩铃可试听
    public int listenFlag; //0不可试听 1试听可用（下载地址不能为空）
    public int zlListenFlag; //0不可试听 1铃音魔坊资源
    public int priceFlag;  //资源价格，为0说明免费，大于0说明要收费
    public int listenPriceFlag; //资源试听价格
    /**
     * Because this is an int and fromJSON falls back to 0, an absent key cannot be told apart from
     * 0.
     */
    public int favoriteFlag; //是否收藏：1(已经收藏)或0(未收藏)或空（不显示收藏按钮）

    @Override
    public void fromJSON(JSONObject json) {
        if (json != null) {
            crFlag = JSONUtil.getInt(json, "crFlag", 0);
            downFlag = JSONUtil.getInt(json, "downFlag", 0);
            crListenFlag = JSONUtil.getInt(json, "crListenFlag", 0);
            listenFlag = JSONUtil.getInt(json, "listenFlag", 0);
            zlListenFlag = JSONUtil.getInt(json, "zlListenFlag", 0);
            priceFlag = JSONUtil.getInt(json, "priceFlag", 0);
            listenPriceFlag = JSONUtil.getInt(json, "listenPriceFlag", 0);
            favoriteFlag = JSONUtil.getInt(json, "favoriteFlag", 0);
        }
    }

    @Override
    public JSONObject toJSON(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put("crFlag", crFlag);
            json.put("downFlag", downFlag);
            json.put("crListenFlag", crListenFlag);
            json.put("listenFlag", listenFlag);
            json.put("zlListenFlag", zlListenFlag);
            json.put("priceFlag", priceFlag);
            json.put("listenPriceFlag", listenPriceFlag);
            json.put("favoriteFlag", favoriteFlag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
