// 内置插件包的替身（stand-in for the built-in plug-in package）：“在线音乐”插件。从“我的音乐”磁贴
// （plugin://com.zenteza.stub.plugin.Catalog）或 ResManager.showResource 的目录资源打开，在 IMusicPluginActivity 里
// 显示 CatalogModule；showResource 以模块名当 action 启动插件，所以名字与 action 相同。
package com.zenteza.stub.plugin;

import com.telmerex.module.plugin.ActiviyPlugin;

public class CatalogPlugin extends ActiviyPlugin {
	public static final String ACTION = "com.zenteza.stub.plugin.Catalog";

	@Override
	public String getName() {
		return ACTION;
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public String getAction() {
		return ACTION;
	}

	@Override
	public String getContentViewModuleName() {
		return "online.main";
	}

	@Override
	public String getContentViewModuleVersion() {
		return "1.0";
	}
}
