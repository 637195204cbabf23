/*
 * Plugin base with no content view: both the content view module name and version return null.
 */
package com.telmerex.module.plugin;

import com.telmerex.module.Plugin;

public abstract class ConsolePlugin extends Plugin{
	
	@Override
	public String getContentViewModuleName() {
		return null;
	}
	
	@Override
	public String getContentViewModuleVersion() {
		return null;
	}

}
