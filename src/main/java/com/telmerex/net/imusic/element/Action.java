/*
 * Maps an action record to and from a JSONObject. fromJSON reads each field by a key equal to its
 * name, and toJSON writes the same keys back, so a value survives a round trip unless it was null.
 * actionType selects among the three numbered kinds named by the constants.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.JSONAble;
import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Action implements JSONAble {
    public String actionKey;
    public String actionName;
    public String actionFun;
    public Integer actionValue;
    public Integer actionType;  //1，网址 2插件3消息
    public String actionUrl;
    public String message;
    public String actionParams;
    /**
     * These values match the codes in the actionType comment; the fallback of 0 that fromJSON uses
     * matches none of them.
     */
    public static final Integer ACTION_TYPE_URL = 1;
    public static final Integer ACTION_TYPE_PLUGIN = 2;
    public static final Integer ACTION_TYPE_MSG = 3;

    @Override
    public void fromJSON(JSONObject json) {
        if (json != null) {
            actionKey = JSONUtil.getString(json, "actionKey", null);
            actionName = JSONUtil.getString(json, "actionName", null);
            actionFun = JSONUtil.getString(json, "actionFun", null);
            actionValue = JSONUtil.getInt(json, "actionValue", 0);
            actionType = JSONUtil.getInt(json, "actionType", 0);
            actionUrl = JSONUtil.getString(json, "actionUrl", null);
            message = JSONUtil.getString(json, "message", null);
            actionParams = JSONUtil.getString(json, "actionParams", null);
        }
    }

    @Override
    public JSONObject toJSON(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put("actionKey", actionKey);
            json.put("actionName", actionName);
            json.put("actionFun", actionFun);
            json.put("actionValue", actionValue);
            json.put("actionType", actionType);
            json.put("actionUrl", actionUrl);
            json.put("message", message);
            json.put("actionParams", actionParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
