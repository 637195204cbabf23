/*
 * Adds an album's picture, singer, publish time, language, area and song count to the ResBase
 * fields. It reads and writes them through JSONObject in both directions, and the ResBase part is
 * handled first in each.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专辑
 */
public class Album extends ResBase{
    

    public String resPic; // 资源图片

    public String singer; // 歌手
    public String publishTime; // 发行时间
    public String language; // 语种
    public String areaName; // 专辑地区
    public Integer songNum; // 专辑歌曲数量

    @Override
    public void fromJSON(JSONObject json) {
        if (json != null) {
            super.fromJSON(json);
            resPic = JSONUtil.getString(json, "resPic", null);
            publishTime = JSONUtil.getString(json, "publishTime", null);
            singer = JSONUtil.getString(json, "singer", null);
            language = JSONUtil.getString(json, "language", null);
            areaName = JSONUtil.getString(json, "areaName", null);
            songNum = JSONUtil.getInt(json, "songNum", 0);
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
            json.put("singer", singer);
            json.put("publishTime", publishTime);
            json.put("language", language);
            json.put("areaName", areaName);
            json.put("songNum", songNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
