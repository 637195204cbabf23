/*
 * Shows a plugin-driven dialog. onCreate looks up a cached plugin by the "pluginUUID" intent
 * extra, inflates a skinned dialog frame, and wires the OK and Cancel buttons from a DialogPlugin.
 * It then applies a title and icon from a JSON "params" extra and loads a named view module into
 * the content area through a proxy, handing the loaded view back to the plugin. A broadcast with
 * the shared finish action closes the dialog, and onDestroy sends the plugin a finish message. The
 * overridden setContentView inserts into the frame's content layout, so initMainContainer must run
 * before it.
 */
package com.zenteza.crbtcool.module;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerex.module.IModuleListener;
import com.telmerex.module.IPlugin;
import com.telmerex.module.ModuleManager;
import com.telmerex.module.Plugin;
import com.telmerex.util.ViewUtil;
import com.telmerex.module.ViewModuleProxy;
import com.telmerex.module.plugin.DialogPlugin;
import com.telmerex.util.JSONUtil;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import org.json.JSONException;
import org.json.JSONObject;

public class IMusicPluginDialogActivity extends Activity{
	public static final String TAG = "IMusicPluginDialogActivity";
	private String mPluginUUID = null;
	private IPlugin mPlugin = null;
	private View mMainContainer;
	ViewModuleProxy viewProxy;
	/**
	 * Registered at the end of onCreate and unregistered in onDestroy; any broadcast with the
	 * finish-all action closes this dialog.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private void initMainContainer()
	{		
		// Inflated without a parent, so the frame's own XML layout params are not applied; the
		// window size is set separately at the end of onCreate.
		mMainContainer = LayoutInflater.from(IMusicPluginDialogActivity.this).inflate(R.layout.dialog_default, null);
		
		ResManager.getInstance(this);
		mMainContainer.setBackgroundColor(0);
		View tmpView = mMainContainer.findViewById(R.id.dialogMsg);
		SkinManager.getInstance().setStyle((TextView) tmpView, "TEXT_2");
		tmpView = mMainContainer.findViewById(R.id.btnOK);
		SkinManager.getInstance().setStyle((Button) tmpView, "DIALOG_BUTTON");
		tmpView = mMainContainer.findViewById(R.id.btnCancel);
		SkinManager.getInstance().setStyle((Button) tmpView, "DIALOG_BUTTON");
		
		tmpView = mMainContainer.findViewById(R.id.dlgTitleSplit);
		SkinManager.getInstance().setStyle(tmpView, "DIALOG_TITLE_SPLIT");
		tmpView = mMainContainer.findViewById(R.id.dlgBtnSplit);
		SkinManager.getInstance().setStyle(tmpView, "DIALOG_BUTTON_SPLIT");
		tmpView = mMainContainer.findViewById(R.id.separated);
		SkinManager.getInstance().setStyle(tmpView, "DIALOG_BUTTON_SPLIT");
		
		tmpView = mMainContainer.findViewById(R.id.dialogTitleText);
		SkinManager.getInstance().setStyle((TextView) tmpView, "DIALOG_TITLE");

		// Only a DialogPlugin supplies button definitions; a missing ButtonInfo or empty text
		// leaves that button as the layout defines it.
		if(mPlugin instanceof DialogPlugin){
			DialogPlugin dlgPlugin = (DialogPlugin) mPlugin;
			DialogPlugin.ButtonInfo okBtn = dlgPlugin.getOKButton();
			if(okBtn != null && !TextUtils.isEmpty(okBtn.text)){
				setOKButton(okBtn.text, okBtn.clickListener);
			}
			
			DialogPlugin.ButtonInfo cancelBtn = dlgPlugin.getCancelButton();
			if(cancelBtn != null && !TextUtils.isEmpty(cancelBtn.text)){
				setCancelButton(cancelBtn.text, cancelBtn.clickListener);
			}
		}
		// Calls super because this class overrides setContentView; the override would look up the
		// content layout inside mMainContainer and try to add the frame into its own child.
		super.setContentView(mMainContainer);
	}
	
	/**
	 * The separator between the two buttons shows only when both are VISIBLE; with only OK
	 * visible, for example, it is set to GONE. Called after each button setter changes visibility.
	 */
	private void showButtonSeparated(){
		if(mMainContainer != null){
			int ok = mMainContainer.findViewById(R.id.btnOK).getVisibility();
			int cancel = mMainContainer.findViewById(R.id.btnCancel).getVisibility();
			if(cancel == View.VISIBLE && ok == View.VISIBLE){
				mMainContainer.findViewById(R.id.separated).setVisibility(View.VISIBLE);
			}else{
				mMainContainer.findViewById(R.id.separated).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, which happens in
		// initMainContainer below.
		getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPluginUUID = getIntent().getStringExtra("pluginUUID");
		mPlugin = Plugin.getCachePlugin(mPluginUUID);
		// finish() only schedules the close, so the rest of onCreate still runs; later uses of
		// mPlugin are null-checked for this case.
		if(mPlugin == null)
		{
			Log.d(TAG, "IMusicPluginDialogActivity can't get the plugin,by pluginUUID\" " + mPluginUUID, new NullPointerException());
			finish();
		}
		
		initMainContainer();
		String params = getIntent().getStringExtra("params");
		if(!TextUtils.isEmpty(params))
			parseParams(params);
		
		String contentViewModuleName = getIntent().getStringExtra("contentViewModuleName");
		String contentViewModuleVersion = getIntent().getStringExtra("contentViewModuleVersion");
		Log.d("//", "///////  pluginDialogActivity contentViewModuleName:" + contentViewModuleName + " contentViewModuleVersion:" + contentViewModuleVersion);
		// With no module name, viewProxy stays null, which also turns off the touch-outside close
		// in onTouchEvent.
		if(!TextUtils.isEmpty(contentViewModuleName)) {
				viewProxy = ModuleManager.getViewModuleProxy(this, contentViewModuleName, contentViewModuleVersion);
				setContentView(viewProxy);
				// When the module's view finishes loading, it is passed to the plugin, if one was
				// found.
				viewProxy.initViewModule(null, new IModuleListener() {
					@Override
					public void onViewLoadFinished(ViewModuleProxy proxy) {
						if(mPlugin != null) {
							mPlugin.setViewModule(proxy.getViewModuel());
						}
					}
				}, true);
		}
		// Width is 200 dp converted to pixels for the screen density; height wraps the content.
		getWindow().setLayout(ViewUtil.dip2px(this, 200), LayoutParams.WRAP_CONTENT);
		registerReceiver(finishReceiver, new IntentFilter("CRBTCOOL_FINISH_ALL_ACTIVITY_ACTION"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("//", "//// onDestroy IMusicPluginDialogActivity--" + getClass());
		// The plugin receives the string {"action":"finish"} whenever this activity is destroyed,
		// whether by a button, an outside touch or the finish broadcast.
		JSONObject obj = new JSONObject();
		try {
			obj.put("action", "finish");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(mPlugin != null) {
			mPlugin.notifyMsgListener(obj.toString());
		}
		unregisterReceiver(finishReceiver);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Closing on an outside touch only applies when a content module was loaded.
		if(viewProxy == null) return super.onTouchEvent(event);
		Log.d("//", "///////// event:" + event.getAction() + " x" + event.getX() + " Y:" + event.getY() + " view.left" + viewProxy.getLeft() + " right:" + viewProxy.getRight());
		// close the dialog when touched outside the content view
		if(event.getX() < 0.0F || event.getY() < 0.0F
			|| event.getX() > viewProxy.getRight() || event.getY() > viewProxy.getBottom()){
			// Coordinates are compared against the proxy's right and bottom edges; for example, a
			// touch at y = 500 with the proxy's bottom at 300 closes the dialog.
			finish();
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Reads "title" and "icon". A missing or empty title hides the title bar and its split line,
	 * and a non-empty icon string is applied as a skin style key. Malformed JSON is logged and no
	 * settings are applied.
	 */
	public void parseParams(String params)
	{
		try {
			JSONObject json = new JSONObject(params);
			String title = JSONUtil.getString(json, "title", "");
			if(!TextUtils.isEmpty(title))
			{
				setTitleVisibility(true);
				setTitle(title);
			}else{
				setTitleVisibility(false);
			}
			
			String icon = JSONUtil.getString(json, "icon", null);
			if(!TextUtils.isEmpty(icon))
			{
				setIcon(icon);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other setters, this does not check mMainContainer for null, so it must only be
	 * called after initMainContainer.
	 */
	public void setButtonsVisibility(boolean visible) {
		if(visible)
			mMainContainer.findViewById(R.id.buttonBar).setVisibility(View.VISIBLE);
		else
			mMainContainer.findViewById(R.id.buttonBar).setVisibility(View.GONE);
	}

	/**
	 * Empty text leaves the button untouched. On click, a listener returning true keeps the dialog
	 * open; false, or having no listener, closes it.
	 */
	public void setCancelButton(String text,final DialogPlugin.IClickListener onClickListener) {
		if (mMainContainer == null || TextUtils.isEmpty(text))
			return;
		mMainContainer.findViewById(R.id.buttonBar).setVisibility(View.VISIBLE);
		
		Button button = (Button) mMainContainer.findViewById(R.id.btnCancel);
		button.setVisibility(View.VISIBLE);
		button.setText(text);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onClickListener != null){
					if(!onClickListener.click(v))
						finish();
				}else{
					finish();
				}
			}
		});
		showButtonSeparated();
	}

	@Override
	public void setContentView(View view) {
		// Any view already in the content area is removed first, so each call replaces the content
		// rather than adding to it.
		LinearLayout layout = (LinearLayout) mMainContainer.findViewById(R.id.dialogCententView);
		layout.removeAllViews();
		layout.addView(view);
	}


	/**
	 * A null drawable clears the icon image.
	 */
	public void setIcon(Drawable icon) {
		if (mMainContainer != null) {
			ImageView iconView = (ImageView) mMainContainer
					.findViewById(R.id.dialogIcon);
			if (icon != null) {
				iconView.setImageDrawable(icon);
			} else {
				iconView.setImageDrawable(null);
			}
		}
	}

	/**
	 * A non-null string is used as a skin style key; null clears the view's background, not its
	 * image drawable.
	 */
	public void setIcon(String uri) {
		if (mMainContainer != null) {
			ImageView iconView = (ImageView) mMainContainer
					.findViewById(R.id.dialogIcon);
			if (uri != null) {
				SkinManager.getInstance().setStyle(iconView, uri);
			} else {
				iconView.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * Same behaviour as setCancelButton but for the OK button: a listener returning true keeps the
	 * dialog open.
	 */
	public void setOKButton(String text,final DialogPlugin.IClickListener onClickListener) {
		if (mMainContainer == null || TextUtils.isEmpty(text))
			return;
		mMainContainer.findViewById(R.id.buttonBar).setVisibility(View.VISIBLE);
		
		Button button = (Button) mMainContainer.findViewById(R.id.btnOK);
		button.setVisibility(View.VISIBLE);
		button.setText(text);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onClickListener != null){
					if(!onClickListener.click(v))
						finish();
				}else{
					finish();
				}
			}
		});
		showButtonSeparated();
	}

	/**
	 * An empty title is ignored, so the previous text stays.
	 */
	public void setTitle(CharSequence title) {
		if (mMainContainer != null && !TextUtils.isEmpty(title)) {
			TextView view = (TextView) mMainContainer
					.findViewById(R.id.dialogTitleText);
			view.setText(title);
		}
		
	}
	
	/**
	 * The title bar and the split line below it are always shown or hidden together.
	 */
	public void setTitleVisibility(boolean visible){
		if (mMainContainer != null) {
			mMainContainer.findViewById(R.id.dialogTitle).setVisibility(visible? View.VISIBLE : View.GONE);
			mMainContainer.findViewById(R.id.dlgTitleSplit).setVisibility(visible? View.VISIBLE : View.GONE);
		}		
	}
}
