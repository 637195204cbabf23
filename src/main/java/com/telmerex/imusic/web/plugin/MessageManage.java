/*
 * Acts as a Cordova plugin with a single action, post_msg, which forwards a named message and an
 * optional JSON payload to the listeners of the hosting DroidGap activity. The result is OK true
 * whenever the action matches, even when nothing was delivered.
 */
package com.telmerex.imusic.web.plugin;

import android.text.TextUtils;
import android.util.Log;

import com.telmerex.globalLibrary.view.webview.DroidGap;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManage extends Plugin {
	public static final String TAG = "MessageManage";
	/** 通知监听器*/
	public static final String ACTION_POST_MSG = "post_msg";

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult pr;
		if (ACTION_POST_MSG.equals(action)) {
			Log.d(TAG, "LayoutManage process action post_msg");
			String msgName = null;
			JSONObject jsonObject = null;
			try {
				// Both reads share one try: if index 0 fails, index 1 is not read and msgName
				// stays null; if only index 1 fails, the message goes out with a null payload.
				msgName = args.getString(0);
				jsonObject = args.getJSONObject(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Delivery happens only when the name is non-empty and the host context is a DroidGap;
			// otherwise the message is dropped silently.
			if (!TextUtils.isEmpty(msgName) && ctx instanceof DroidGap) {
				((DroidGap) ctx)
						.notifyListeners(msgName,
								jsonObject != null ? jsonObject.toString()
										: null);
			}
			pr = new PluginResult(Status.OK, true);
			return pr;
		} else {
			pr = new PluginResult(Status.ERROR);
			return pr;
		}
	}

}
