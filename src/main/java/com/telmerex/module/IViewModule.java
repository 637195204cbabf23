package com.telmerex.module;

import android.content.Context;
import android.view.View;

/**
 * 视图类型的模块接口
 */
public interface IViewModule extends IModule {
    /**
     * 获取当前的view对象
     */
    public View getView(Context context);

    /**
     * 获取当前模块的view对象,并且通知ViewModuleProxy onLoadViewFinished事件
     */
    public View getViewAndNotifyEvents(Context context);

    /**
     * 是否已经初始化了View
     */
    public boolean hasInitView();

    /**
     * 注册模块控件, 如ud:id="@+id/xxx"
     *
     * @param name name为命名，为开发者返回xxx
     * @param view 控件，开发者可以根据name获取该控件
     */
    public void registryView(String name, View view);

    /**
     * View加载完成，并预加载该模块内部的资源
     */
    public void onLoadViewFinished();

    /**
     * 根据id找出对控件
     */
    public View findViewById(final String name);
}
