/*
 * Extends ResBase with an app's logo, name, score, download and entry links, package and category.
 * It converts them to and from JSONObject, and the base class handles its own fields first in each
 * direction.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用
 */
public class App extends ResBase{
    

    public String logo; // 资源图片
    public String applicationName; // 应用名字
    /**
     * This is a primitive float, so it is never null; a missing score reads as 0.0.
     */
    public float score; // 分数
    public String appUrl; // 下载地址，下载动作||url:地址（从手机浏览器中打开）
    public String appEntry; // 进入链接地址（手机端启动）
    public String appPackage; // 包名
    public String category; // 分类

    @Override
    public void fromJSON(JSONObject json) {
        if (json != null) {
            super.fromJSON(json);
            logo = JSONUtil.getString(json, "logo", null);
            applicationName = JSONUtil.getString(json, "applicationName", null);
            // Read as a double and then narrowed, so 4.35 is stored as the nearest float,
            // 4.3499999….
            score = (float) JSONUtil.getDouble(json, "score", 0.0);
            appUrl = JSONUtil.getString(json, "appUrl", null);
            appEntry = JSONUtil.getString(json, "appEntry", null);
            appPackage = JSONUtil.getString(json, "appPackage", null);
            category = JSONUtil.getString(json, "category", null);
        }
    }

    @Override
    public JSONObject toJSON(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        super.toJSON(json);
        try {
            json.put("logo", logo);
            json.put("applicationName", applicationName);
            // The float widens to double for put, so 4.35 is written as 4.349999904632568, not
            // 4.35. org.json rejects NaN and infinite values with a JSONException, which lands in
            // the catch below.
            json.put("score", score);
            json.put("appUrl", appUrl);
            json.put("appEntry", appEntry);
            json.put("appPackage", appPackage);
            json.put("category", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
