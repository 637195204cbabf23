/*
 * Stand-in for the Cordova/PhoneGap 1.x org.apache.cordova.api.PluginResult (dropped in Cordova 3):
 * only the members the project uses; status codes and callback strings as cordova.js 1.x expects them.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {

    /**
     * Only NO_RESULT, OK and ERROR exist in this stub; Cordova 1.x also defines values such as
     * INVALID_ACTION and JSON_EXCEPTION, and its ERROR code is likewise 9.
     */
    public enum Status {
        NO_RESULT(0, "No result"), OK(1, "OK"), ERROR(9, "Error");

        final int code;
        final String message;

        Status(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, status.message);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = JSONObject.quote(message);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.message = message.toString();
    }

    public PluginResult(Status status, boolean b) {
        this.status = status;
        this.message = String.valueOf(b);
    }

    public void setKeepCallback(boolean b) {
        this.keepCallback = b;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    private String getJSONString() {
        return "{\"status\":" + status.code + ",\"message\":" + message + ",\"keepCallback\":" + keepCallback + "}";
    }

    public String toSuccessCallbackString(String callbackId) {
        return "cordova.callbackSuccess('" + callbackId + "'," + getJSONString() + ");";
    }

    public String toErrorCallbackString(String callbackId) {
        return "cordova.callbackError('" + callbackId + "'," + getJSONString() + ");";
    }
}
