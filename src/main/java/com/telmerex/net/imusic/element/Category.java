/*
 * Adds a picture, child count and child type to ResBase. Category converts them to and from
 * JSONObject, handling the ResBase fields first in each direction.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类
 */
public class Category extends ResBase{

    public String resPic; // 资源图片

    public Integer childrenCount; // 子目录数量
    public Integer childrenType; // 子分类的类型1库目录2资源列表

    public Category() {
        super();
    }

    @Override
    public void fromJSON(JSONObject json) {
        if (json != null) {
            super.fromJSON(json);
            resPic = JSONUtil.getString(json, "resPic", null);
            childrenCount = JSONUtil.getInt(json, "childrenCount", 0);
            childrenType = JSONUtil.getInt(json, "childrenType", 0);
        }
    }

    @Override
    public JSONObject toJSON(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        super.toJSON(json);
        try {
            json.put("resPic", resPic);
            json.put("childrenCount", childrenCount);
            json.put("childrenType", childrenType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
