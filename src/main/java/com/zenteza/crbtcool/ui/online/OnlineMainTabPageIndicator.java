/*
 * Tab indicator whose tabs are inflated from the skinned sec_tab layout through SkinManager; each
 * inflated view is cast to TabView and initialised with this indicator, its text and its position.
 */
package com.zenteza.crbtcool.ui.online;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.TabPageIndicator;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.skin.SkinManager;

public class OnlineMainTabPageIndicator extends TabPageIndicator{

	public OnlineMainTabPageIndicator(Context context) {
		super(context);
	}

	public OnlineMainTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public com.viewpagerindicator.TabPageIndicator.TabView createTabView(String text,int position) {
		TabView v = (TabView) SkinManager.getInstance()
				.layoutInflate(getContext(), R.layout.sec_tab);
		v.init(this, text,position);
		return v;
	}

}
