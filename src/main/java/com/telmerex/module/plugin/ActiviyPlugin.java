/*
 * Plugin base that opens itself through an activity whose intent action is read from the module
 * config key pluginActivity. startPlugin hands over to runAsActivity, which caches the plugin
 * under its UUID, then starts that activity with the same UUID as the pluginUUID extra, plus the
 * content view module name, version and params. It returns a JSON object whose return flag shows
 * whether an action was configured.
 */
package com.telmerex.module.plugin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.telmerex.module.ModuleManager;
import com.telmerex.module.Plugin;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActiviyPlugin extends Plugin {
	
	/**
	 * Does nothing in this class.
	 */
	public void setTitle(String title){
		
	}

	@Override
	protected void startPlugin(Context context, String param) {
		this.runAsActivity(context, param);
	}
	
	/**
	 * 通过配置的插件activity打开此插件，返回是否成功的json结果
	 * 
	 * @param context
	 * @param param
	 */
	public JSONObject runAsActivity(Context context,String param) {
		// 获取插件activity
		String pluginActivity = ModuleManager.getConfig(context, "pluginActivity", null);

		boolean rst=true;
		
		// A null or empty config value means no activity can be started: nothing is cached and the
		// result carries return false.
		if (TextUtils.isEmpty(pluginActivity)) {
			Log.e("IMusicActivityPlugin", "Can not start plugin,have you registed a right activity action which used to start a Activity");
			rst=false;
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
		// rst is false only when no action was configured; an exception thrown by startActivity is
		// not caught here and leaves the method.
		JSONObject jsonReturn=null;
		try {
			jsonReturn=new JSONObject();
			jsonReturn.put("return", rst);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonReturn;
	}

}
