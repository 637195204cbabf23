/*
 * Stand-in for the Cordova/PhoneGap 1.x org.apache.cordova.api.Plugin (dropped in Cordova 3):
 * only the members the project's plug-ins and its DroidGap use.
 */
package org.apache.cordova.api;

import org.json.JSONArray;

/** JS 插件的基类：页面按服务名调到 execute，结果回到页面的回调 */
public abstract class Plugin {

    public CordovaInterface ctx;

    public abstract PluginResult execute(String action, JSONArray args, String callbackId);

    public void setContext(CordovaInterface ctx) {
        this.ctx = ctx;
    }

    /** 页面每次跳转前调用，返回 true 表示插件已处理该 url */
    public boolean onOverrideUrlLoading(String url) {
        return false;
    }

    /** 稍后把结果送回页面的成功回调 */
    public void success(PluginResult pluginResult, String callbackId) {
        ctx.sendJavascript(pluginResult.toSuccessCallbackString(callbackId));
    }
}
