/*
 * Adds what a plugin needs to a module: the action key it answers, a run entry point, and the
 * launching view module.
 */
package com.telmerex.module;

import android.content.Context;

import org.json.JSONObject;

public interface IPlugin extends IModule {
    /**
     * 获取本插件的action
     */
    public String getAction();

    /**
     * 执行插件
     */
    public JSONObject run(Context context, String param);

    /**
     * 设置启动插件的视图模块
     */
    public void setViewModule(IViewModule module);
}
