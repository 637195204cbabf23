/*
 * Callback through which a tile reloads the data it displays.
 */
package com.zenteza.crbtcool.ui.myself;

public interface IRefresh {

	/**
	 * 更新数据
	 */
	public void onRefresh();

}
