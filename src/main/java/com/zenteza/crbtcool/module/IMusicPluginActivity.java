/*
 * Hosts a plugin's view module as the whole content of a BaseActivity screen. onCreate gets the
 * plugin cached under the "pluginUUID" extra and sets the title from the JSON "params" extra. It
 * builds a view module proxy from the module name and version extras, sets it as the content view
 * and hands the loaded module to the plugin. Pause, resume, destroy and key events are sent to the
 * plugin as JSON strings keyed by "action". An empty title hides the action bar.
 */
package com.zenteza.crbtcool.module;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.telmerex.module.IModuleListener;
import com.telmerex.module.IPlugin;
import com.telmerex.module.ModuleManager;
import com.telmerex.module.Plugin;
import com.telmerex.module.ViewModuleProxy;
import com.telmerex.util.AppUtils;
import com.telmerex.util.JSONUtil;
import com.zenteza.crbtcool.ui.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 除MiniPlayer以外的功能Activity
 * 
 *
 */
public class IMusicPluginActivity extends BaseActivity {
	/**
	 * The tag text is the mini-player activity's name, so log lines from both activities carry the
	 * same tag.
	 */
	public static final String TAG = "IMusicMiniPlayerPluginActivity";
	private IPlugin mPlugin = null;

	@Override
	public void onCreate() {
		String uuid = getIntent().getStringExtra("pluginUUID");
		mPlugin = Plugin.getCachePlugin(uuid);
		AppUtils.initActionBar(getSupportActionBar());
		// A missing UUID or one not in the cache ends the activity before any content view is set.
		if (mPlugin == null) {
			Log.d(TAG, "IMusicPluginDialogActivity can't get the plugin,by pluginUUID\" " + uuid, new NullPointerException());
			finish();
			return;
		}
		String contentViewModuleName;
		String params = getIntent().getStringExtra("params");
		// With no params the title is not set here, so the action bar keeps its state from
		// initActionBar.
		if (!TextUtils.isEmpty(params)) {
			parseParams(params);
		}
		contentViewModuleName = getIntent().getStringExtra("contentViewModuleName");
		String contentViewModuleVersion = getIntent().getStringExtra("contentViewModuleVersion");
		Log.d("//", "///////  pluginDialogActivity contentViewModuleName:" + contentViewModuleName + " contentViewModuleVersion:" + contentViewModuleVersion);
		if (!TextUtils.isEmpty(contentViewModuleName)) {
			final ViewModuleProxy viewProxy = ModuleManager.getViewModuleProxy(this, contentViewModuleName, contentViewModuleVersion);
			// -1 is MATCH_PARENT for both width and height.
			viewProxy.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
			// The proxy becomes the activity's entire content view; no fragment container is used.
			setContentView(viewProxy);
			// The plugin gets its view module only after loading finishes, through this callback.
			viewProxy.initViewModule(null, new IModuleListener() {
				@Override
				public void onViewLoadFinished(ViewModuleProxy proxy) {
					mPlugin.setViewModule(viewProxy.getViewModuel());
				}
			}, true);
		}
	}

	/**
	 * The null check covers the early finish in onCreate when no cached plugin was found.
	 */
	protected void onDestroy() {
		Log.d("//", "//// onDestroy IMusicMiniPlayerPluginActivity--" + IMusicPluginActivity.this.getClass());
		JSONObject params = new JSONObject();
		try {
			params.put("action", "activityDestroy");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mPlugin != null) {
			mPlugin.sendMessageIn(params.toString());
		}
		super.onDestroy();
	}

	/**
	 * Key events are sent to the plugin with keyCode, action and repeat count. super.onKeyDown
	 * still decides the return value.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		JSONObject params = new JSONObject();
		try {
			params.put("action", "activityOnKeyDown");
			params.put("keyCode", keyCode);
			params.put("event_action", event.getAction());
			params.put("event_repeatCount", event.getRepeatCount());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPlugin.sendMessageIn(params.toString());
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only the home button is handled, and it closes the activity. For other items this returns
	 * false without calling super.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean b = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			b = true;
		}
		return b;
	}

	@Override
	protected void onPause() {
		// The plugin is told after super.onPause has run.
		super.onPause();
		JSONObject params = new JSONObject();
		try {
			params.put("action", "activityOnPause");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPlugin.sendMessageIn(params.toString());
	}

	@Override
	protected void onResume() {
		// The plugin is told after super.onResume has run.
		super.onResume();
		JSONObject params = new JSONObject();
		try {
			params.put("action", "activityOnResume");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPlugin.sendMessageIn(params.toString());
	}

	/**
	 * 解析参数
	 * 
	 * @param params
	 */
	public void parseParams(String params) {
		// 解析参数,并设置,如果有新的参数从这里加
		try {
			// Invalid JSON is printed and ignored. A missing "title" passes "" as the fallback,
			// which makes setTitle hide the action bar.
			JSONObject p = new JSONObject(params);
			String t =JSONUtil.getString(p, "title", "");
			setTitle(t);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A non-empty title shows the bar and sets the text. An empty or null title hides the bar and
	 * clears its text.
	 */
	public void setTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			getSupportActionBar().show();
			AppUtils.initActionBar(getSupportActionBar());
			getSupportActionBar().setTitle(title);
		} else {
			getSupportActionBar().hide();
			getSupportActionBar().setTitle("");
		}
	}

	/**
	 * Returns the view preset on contentView, or logs an error and returns null if none was set.
	 */
	public static class ContentView extends SherlockFragment {
		public View contentView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			if (contentView == null) {
				Log.e(TAG, "IMusicMiniPlayerPluginActivity OpenMemberContentView can't initialized,the parameter is null", new NullPointerException());
			}
			return contentView;
		}
	}
	
	/**
	 * The empty body means this class applies no skin styling of its own.
	 */
	@Override
	protected void setSkin() {
		
	}
}
