/*
 * Lets a helper build a host fragment's view and release it later.
 */
package com.zenteza.crbtcool.ui;

import android.support.v4.app.Fragment;
import android.view.View;

public interface ICreateViewIntoFragment {
	public View createView(Fragment fragment);
	public void onDestroyView();
}
