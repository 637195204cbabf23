/*
 * Lets a fragment in EmptyActivity handle key presses before the activity.
 */
package com.zenteza.crbtcool.ui;

import android.view.KeyEvent;

public interface IOnKeyDown {
	public boolean onKeyDown(int keyCode, KeyEvent event);
}
