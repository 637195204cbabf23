/*
 * Acts as a Cordova plugin that maps four action strings from the web page to native work: opening
 * a resource, reporting the default skin id, returning request parameters as JSON, and showing an
 * alert dialog. execute stores the callback id on every call, and the dialog's button listeners
 * read that field later to send their result. Because this is a single field, a later execute call
 * replaces the id before a pending dialog is answered. Dialog and resource work is posted to the
 * UI thread, so execute returns before that work runs. Unknown actions and missing arguments
 * return an ERROR result.
 */
package com.telmerex.imusic.web.plugin;

import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.R;
import com.telmerex.imusic.net.UserAuthorizeService;
import com.telmerex.imusic.service.ResManager;
import com.telmerex.util.JSONUtil;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.dialog.DialogManager.IClickListener;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMusicService extends Plugin {
	public static final String TAG = "IMusicService";
	public static final String ACTION_SHOW_RES = "show_resource";
	public static final String ACTION_GET_SKIN = "get_skin";
	/** 获取服务器常用参数*/
	public static final String ACTION_GET_APP_INFO = "get_app_info";
	public static final String ACTION_SHOW_DIALOG = "show_alert_dialog";
	/**
	 * Overwritten at the start of every execute call; the dialog listeners read it when a button
	 * is clicked, not when the dialog is shown.
	 */
	private String callbackId;
	/**
	 * 获取手机信息
	 * ACTION_GET_APP_INFO
	 * @return
	 */
	private PluginResult getAppInfo() {
		JSONObject json = new JSONObject();
		// toJSON fills json with the fields of the authorisation request, and the JSONObject
		// itself is returned, whereas getSkinInfo returns a string.
		new UserAuthorizeService().getCmdUserAuthorise(this.ctx.getContext()).request.toJSON(json);
		return new PluginResult(Status.OK, json);
	}
	/**
	 * 获取皮肤信息
	 * ACTION_GET_SKIN
	 * @return
	 */
	private PluginResult getSkinInfo() {
		JSONObject json = new JSONObject();
		String skinId = SkinManager.getInstance().getDefaultSkinId(this.ctx.getContext());
		try {
			json.put("id", skinId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sends json.toString() as a string message; if the put failed, the page receives "{}".
		return new PluginResult(Status.OK, json.toString());
	}
	/**
	 * 显示对话框
	 * ACTION_SHOW_DIALOG
	 * @param json
	 */
	private void showDialog(JSONObject json) {
		// Missing keys fall back to defaults: title to the prompt string, ok to the sure string,
		// msg to "", cancel to null, and isCancelable to true.
		final String title = JSONUtil.getString(json, "title", this.ctx.getContext().getString(R.string.prompt));
		final String msg = JSONUtil.getString(json, "msg", "");
		final boolean isCancelable =  JSONUtil.getBoolean(json, "isCancelable", true);
		final String ok = JSONUtil.getString(json, "ok", this.ctx.getContext().getString(R.string.sure));
		final String cancel = JSONUtil.getString(json, "cancel", null);
		// The values are read into finals on the calling thread first so that the runnable can
		// capture them when it runs later on the UI thread.
		this.ctx.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				DialogManager.showAlertDialog(IMusicService.this.ctx.getContext(), title, msg, isCancelable, ok, new IClickListener() {
					
					@Override
					public boolean click(Dialog dialog, View view) {
						JSONObject json = new JSONObject();
						try {
							json.put("button", "ok");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Reports {"button":"ok"} as an OK result on the callback kept open by
						// execute; the cancel listener below sends "cancel" the same way.
						IMusicService.this.success(new PluginResult(Status.OK, json), IMusicService.this.callbackId);
						dialog.dismiss();
						return false;
					}
				}, cancel, new IClickListener() {
					
					@Override
					public boolean click(Dialog dialog, View view) {
						JSONObject json = new JSONObject();
						try {
							json.put("button", "cancel");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						IMusicService.this.success(new PluginResult(Status.OK, json), IMusicService.this.callbackId);
						dialog.dismiss();
						return false;
					}
				});
			}
		});
	}
	/**
	 * 显示指定资源
	 * ACTION_SHOW_RES
	 * @param strRes
	 */
	private void showResource(String strRes){
		// If parsing fails, jsonRes stays null and that null is still handed to
		// ResManager.showResource.
		JSONObject jsonRes = null;
		try {
			jsonRes = new JSONObject(strRes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "IMusicService  showResource");
		final JSONObject finalJsonRes = jsonRes;
		this.ctx.runOnUiThread(new Runnable() {
			public void run() {
				ResManager.showResource(IMusicService.this.ctx.getContext(),finalJsonRes);
			}
		});
	}

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		// Must run before any branch, because showDialog's listeners use this value when a button
		// is pressed.
		this.callbackId = callbackId;
		Log.d(TAG, "IMusicService action:" + action + " args:" + args.toString());
		PluginResult pr;
		if (ACTION_SHOW_RES.equals(action)) {
			Log.d(TAG, "LayoutManage process action show_resource");
			String strCategory = null;
			try {
				// If index 0 is missing, strCategory stays null and the isEmpty check below
				// returns ERROR.
				strCategory = (String) args.get(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "IMusicService  strCategory:" + strCategory);
			if (!TextUtils.isEmpty(strCategory)) {
				showResource(strCategory);
				// OK is returned at once, before the UI-thread runnable has shown the resource.
				pr = new PluginResult(Status.OK, true);
				return pr;
			}
			pr = new PluginResult(Status.ERROR);
			return pr;
		} else if (ACTION_GET_SKIN.equals(action)) {
			return getSkinInfo();
		} else if (ACTION_GET_APP_INFO.equals(action)) {
			return getAppInfo();
		} else if (ACTION_SHOW_DIALOG.equals(action)) {
			JSONObject json = null;
			try {
				json = (JSONObject) args.get(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (json != null) {
				showDialog(json);
				// NO_RESULT with keepCallback leaves the page's callback open, so the button
				// listeners can deliver the choice to it later.
				pr = new PluginResult(Status.NO_RESULT);
				pr.setKeepCallback(true);
				return pr;
			}
			pr = new PluginResult(Status.ERROR);
			return pr;
		} else {
			pr = new PluginResult(Status.ERROR);
			return pr;
		}
	}

}
