/*
 * Stand-in for the Cordova/PhoneGap 1.x org.apache.cordova.api.CordovaInterface (dropped in Cordova 3):
 * only what the project's plug-ins and its DroidGap use.
 */
package org.apache.cordova.api;

import android.content.Context;

/** 插件的宿主（插件里的 ctx），由 com.telmerex.globalLibrary.view.webview.DroidGap 实现 */
public interface CordovaInterface {

    Context getContext();

    void runOnUiThread(Runnable action);

    /** 在页面中执行一段 JS */
    void sendJavascript(String statement);
}
