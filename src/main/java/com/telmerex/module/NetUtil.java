package com.telmerex.module;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络下载的工具类
 *
 */

public abstract class NetUtil {
    public static List<String> taskList = new ArrayList<String>();

    /**
     * 加载指定网络接口
     *
     * @param context
     * @param name       view型模块的名称
     * @param version    view型模块的版本
     * @param action     plugin的调用接口唯一标识
     * @param listener   通知状态
     */
    public void loadModule(Context context, final String name, final String version, final String action,
                           NetLoadListener listener) {
        Log.d("//", "//// getView NetUtil loadModule onProgress moduleName:" + name + " version:" + version + " action:" + action);
        // Name and version together take precedence over action. If both are empty, nothing loads
        // and the listener is never called.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(version)) {
            loadViewModule(context, name, version, listener);
        } else if (!TextUtils.isEmpty(action)) {
            loadPlugin(context, action, listener);
        }
    }

    /**
     * 下载view型模块
     *
     * @param context
     * @param name      view型模块的名称
     * @param version   view型模块的版本
     * @param listener  注册监听
     */
    public abstract void loadViewModule(Context context, final String name, final String version, NetLoadListener listener);

    /**
     * 下载action的插件，
     *
     * @param context
     * @param action   插件调用的相关接口的唯一标识
     * @param listener 注册监听
     */
    public abstract void loadPlugin(Context context, final String action, NetLoadListener listener);

    /**
     * 网络下载侦听器
     */
    public static interface NetLoadListener {
        public boolean onProgress(final long currentSize, final long totalSize);

        public void onError(String errorCode, String msg);

        public void loadFinish(String path);
    }
}
