/*
 * Supplies the hint views shown by the inherited module proxy while data loads, after a load error
 * and when there is no network, all built in code. The error and no-network views stack an image
 * above a retry button whose click calls the inherited initViewModule again with the proxy's own
 * listener and isAsync values. The loading view is a 40dp-high row with a spinner and a text, both
 * registered in the inherited id2view map.
 */
package com.telmerex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.telmerex.module.IViewModule;
import com.telmerex.util.ViewUtil;
import com.zenteza.crbtcool.ui.skin.SkinManager;

public  class ViewModuleProxy extends com.telmerex.module.ViewModuleProxy{

	public ViewModuleProxy(Context context) {
		super(context);
	}

	public ViewModuleProxy(Context context, IViewModule viewModule) {
		super(context, viewModule);
	}
	
	public ViewModuleProxy(Context context,String msgIdFlag,String msgDescFlag){
		super(context,msgIdFlag,msgDescFlag);
		
	}

	@Override
	public View getHintViewOfDataLoadError(){
		// Vertical, centred layout: error image above a retry button.
		LinearLayout lay=new LinearLayout(getContext());
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setGravity(Gravity.CENTER);
		ImageView image=new ImageView(getContext());
		lay.addView(image);
		image.setImageResource(R.drawable.hint_loadurl_error);
		
		Button btn=new Button(getContext());
		lay.addView(btn);
		// addView has already given the button default LinearLayout params, which is why the size
		// is set after adding it.
		btn.getLayoutParams().width=ViewGroup.LayoutParams.WRAP_CONTENT;
		btn.getLayoutParams().height=ViewUtil.dip2px(getContext(), 35);
		btn.setGravity(Gravity.CENTER);
		btn.setText(R.string.flush_try);
		// Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the text is 14dp.
		btn.setTextSize(1, 14);
		
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The first argument is passed as null; the listener and async flag are the
				// inherited fields.
				initViewModule(null,listener,isAsync);
			}
		});
		// Skin style is applied once text, size and listener are set.
		SkinManager.getInstance().setStyle(btn, "BUTTON_STANDALONG");
		return lay;
	}
	
	
	
	
	public View getHintViewOfDataLoading() {
		Context context=getContext();
		// The outer layout only wraps subLay, which carries the 40dp height and full width.
		LinearLayout lay=new LinearLayout(context);
		LinearLayout subLay=new LinearLayout(getContext());
		lay.addView(subLay);
		subLay.setOrientation(LinearLayout.HORIZONTAL);
		subLay.setGravity(Gravity.CENTER);
		subLay.getLayoutParams().height=ViewUtil.dip2px(context, 40);
		subLay.getLayoutParams().width=ViewGroup.LayoutParams.MATCH_PARENT;
		
		ProgressBar pBar=new ProgressBar(context);
		// Registered under fixed keys in the inherited id2view map.
		id2view.put("autoLoadProgress",pBar);
		subLay.addView(pBar);
		ViewGroup.LayoutParams params=pBar.getLayoutParams();
		params.width=ViewUtil.dip2px(context, 25);
		// Spinner is fixed at 25dp square.
		params.height=ViewUtil.dip2px(context, 25);
		
		
		TextView tv=new TextView(context);
		id2view.put("autoLoadText", tv);
		subLay.addView(tv);
		tv.setText(R.string.let_music_fly);
		tv.setTextColor(Color.argb(255, 128, 128, 128));
		
		((ViewGroup.MarginLayoutParams)tv.getLayoutParams()).leftMargin=ViewUtil.dip2px(context, 15);
		
		return lay;
	}
	
	
	
	
	
	
	@Override
	public View getHintViewOfNoNetwork() {
			// Same layout as the load-error view with a different image; only this button has its
			// padding removed.
			LinearLayout lay=new LinearLayout(getContext());
			lay.setOrientation(LinearLayout.VERTICAL);
			lay.setGravity(Gravity.CENTER);
			ImageView image=new ImageView(getContext());
			lay.addView(image);
			image.setImageResource(R.drawable.hint_no_network);
			
			Button btn=new Button(getContext());
			lay.addView(btn);
			btn.getLayoutParams().width=ViewGroup.LayoutParams.WRAP_CONTENT;
			btn.getLayoutParams().height=ViewUtil.dip2px(getContext(), 35);
			btn.setGravity(Gravity.CENTER);
			btn.setText(R.string.flush_try);
			btn.setPadding(0, 0, 0, 0);
			btn.setTextSize(1, 14);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					initViewModule(null,listener,isAsync);
				}
			});
			SkinManager.getInstance().setStyle(btn, "BUTTON_STANDALONG");
			return lay;
	}
	
}
