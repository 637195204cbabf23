/*
 * Plugin base that opens itself through an activity whose action comes from the module config key
 * dialogActivity. runAsDialog caches the plugin under its UUID, then starts that activity with the
 * UUID, content view module name and version, and params as extras. Subclasses can supply cancel
 * and OK buttons, each a text with a click listener; by default both are null.
 */
package com.telmerex.module.plugin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.telmerex.module.ModuleManager;
import com.telmerex.module.Plugin;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DialogPlugin extends Plugin {


	@Override
	protected void startPlugin(Context context, String param) {
		this.runAsDialog(context, param);
	}

	/**
	 * 通过配置的对话框activity打开此插件，返回json结果
	 * 
	 * @param context
	 * @param param
	 */
	public JSONObject runAsDialog(Context context,String param) {

		// 获取插件activity
		String pluginActivity = ModuleManager.getConfig(context, "dialogActivity", null);

		// With no action configured, it only logs; no plugin is cached and no activity starts.
		if (TextUtils.isEmpty(pluginActivity)) {
			Log.e("DialogPlugin", "Can not start plugin,have you registed a right activity action which used to start a Activity");
		} else {

			// 把此插件注册到缓存中
			this.registryCachePlugin(this.getUUID(), this);

			// 为打开插件的activity设置参数
			Intent intent = new Intent(pluginActivity);
			intent.putExtra("pluginUUID", this.getUUID());
			intent.putExtra("contentViewModuleName", this.getContentViewModuleName());
			intent.putExtra("contentViewModuleVersion", this.getContentViewModuleVersion());
			intent.putExtra("params", param);
			// 打开插件activity
			context.startActivity(intent);
		}
		JSONObject jsonReturn=null;
		try {
			jsonReturn=new JSONObject();
			// return is set to true on both branches, so this result does not show whether the
			// dialog activity was started.
			jsonReturn.put("return", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonReturn;
	}

	/**
	 * Returns null here; subclasses override it to supply a cancel button, as getOKButton does for
	 * the OK button.
	 */
	public ButtonInfo getCancelButton() {
		return null;
	}

	public ButtonInfo getOKButton() {
		return null;
	}

	public static class ButtonInfo {
		public String text;
		public IClickListener clickListener;
	}
	
	public static interface IClickListener{
		boolean click(View v);
	}
}
