/*
 * Holds one action entry and copies it to and from a JSON object under the same eight key names.
 * Plugin builds one per element of an actionList array and reads actionType and the plugin fields
 * to decide what to start.
 */
package com.telmerex.module;

import org.json.JSONException;
import org.json.JSONObject;

public class Action {
    /**
     * These are the values actionType is compared against; a missing or null actionType is read as
     * 0, which matches none of them.
     */
    public static final Integer ACTION_TYPE_URL = 1;
    public static final Integer ACTION_TYPE_PLUGIN = 2;
    public static final Integer ACTION_TYPE_MSG = 3;
    public String actionKey;
    public String actionName;

    public String actionFun;
    public Integer actionValue;
    public Integer actionType;
    public String actionUrl;
    public String message;
    public String actionParams;

    public Action() {
    }

    /**
     * Fields are written into the passed object, or into a fresh one when it is null; if a put
     * fails, the error is printed and the partly filled object is still returned.
     */
    public JSONObject toJSON(JSONObject jsonObject) {
        if (jsonObject == null)
            jsonObject = new JSONObject();

        try {
            jsonObject.put("actionKey", actionKey);
            jsonObject.put("actionName", actionName);
            jsonObject.put("actionFun", actionFun);
            jsonObject.put("actionValue", actionValue);
            jsonObject.put("actionType", actionType);
            jsonObject.put("actionUrl", actionUrl);
            jsonObject.put("message", message);
            jsonObject.put("actionParams", actionParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * A null argument leaves every field unchanged.
     */
    public void fromJSON(JSONObject entryJSON) {
        if (entryJSON != null) {
            actionKey = JSONUtil.getString(entryJSON, "actionKey", null);
            actionName = JSONUtil.getString(entryJSON, "actionName", null);
            actionFun = JSONUtil.getString(entryJSON, "actionFun", null);
            actionValue = JSONUtil.getInt(entryJSON, "actionValue", 0);
            actionType = JSONUtil.getInt(entryJSON, "actionType", 0);
            actionUrl = JSONUtil.getString(entryJSON, "actionUrl", null);
            message = JSONUtil.getString(entryJSON, "message", null);
            actionParams = JSONUtil.getString(entryJSON, "actionParams", null);
        }
    }
}
