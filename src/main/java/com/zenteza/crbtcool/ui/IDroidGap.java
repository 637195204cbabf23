/*
 * Lets a page show or hide its DroidGap content on demand.
 */
package com.zenteza.crbtcool.ui;

public interface IDroidGap {
	public void showDroidGap();
	public void hideDroidGap();
}
