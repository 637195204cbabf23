/*
 * Adds a catalog's picture, icon URL, child type and count, parent id and price to ResBase. toJSON
 * and fromJSON use keys that match the field names, and the ResBase fields are handled before the
 * catalog's own.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 目录
 */
public class Catalog extends ResBase{

    public String resPic; // 资源图片
    public String iconUrl; // IconUrl
    public Integer childrenType; // 子分类的类型1库目录2资源列表
    public Long parentCatalogId; // 父目录ID
    public String price; // 价格
    public Integer childrenCount; // 子目录数量

    /**
     * Unlike Album, App and Category, this calls super.toJSON inside the try block. Later puts
     * replace base keys of the same name, and null fields are dropped by org.json.
     */
    @Override
    public JSONObject toJSON(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            super.toJSON(json);
            json.put("resPic", resPic);
            json.put("iconUrl", iconUrl);
            json.put("childrenType", childrenType);
            json.put("parentCatalogId", parentCatalogId);
            json.put("price", price);
            json.put("childrenCount", childrenCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        if (json != null) {
            super.fromJSON(json);
            resPic = JSONUtil.getString(json, "resPic", null);
            iconUrl = JSONUtil.getString(json, "iconUrl", null);
            childrenType = JSONUtil.getInt(json, "childrenType", 0);
            parentCatalogId = JSONUtil.getLong(json, "parentCatalogId", 0L);
            price = JSONUtil.getString(json, "price", null);
            childrenCount = JSONUtil.getInt(json, "childrenCount", 0);
        }
    }
}
