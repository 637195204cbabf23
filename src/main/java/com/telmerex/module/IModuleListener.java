package com.telmerex.module;

/**
 * 模块加载过程侦听器
 */
public interface IModuleListener {
    /**
     * 界面加载完成时的回调
     */
    public void onViewLoadFinished(ViewModuleProxy proxy);
}
