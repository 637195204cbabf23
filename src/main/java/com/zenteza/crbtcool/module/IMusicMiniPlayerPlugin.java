/*
 * Base for plugins whose interface is an activity started through a fixed intent action.
 * runAsActivity caches the plugin under its UUID and then starts the activity with the UUID,
 * content module name, version and params as extras. The started activity reads the plugin back
 * from the cache by that UUID. The outcome is returned as a JSON object with a boolean under
 * "return".
 */
package com.zenteza.crbtcool.module;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.telmerex.module.Plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * imusic插件基类,该插件以Activity的形式呈现,并在MiniActivity环境下运行,所有Activity需在manifest中声明acrtion
 *
 */
public abstract class IMusicMiniPlayerPlugin extends Plugin {

    /**
     * 具体实现插件的startPlugin的方法时推荐调用这个方法来启动具体的哟插件界面
     *
     * @param context
     * @param param     启动参数
     * @return JSONObject: <br>
     * return true 成功启动Activity<br>
     * return false 启动Activity失败
     */
    public JSONObject runAsActivity(Context context, String param) {
        boolean res = true;
        if (TextUtils.isEmpty("com.zenteza.crbtcool.module.IMusicMiniPlayerPluginActivity")) {
            Log.e("IMusicActivityPlugin",
                    "Can not start plugin,have you registed a right activity action which used to start a Activity");
            res = false;
        } else {
            // Caching must happen before startActivity, because the activity's onCreate looks this
            // instance up by UUID.
            registryCachePlugin(getUUID(), this);
            Intent intent = new Intent("com.zenteza.crbtcool.module.IMusicMiniPlayerPluginActivity");
            intent.putExtra("pluginUUID", getUUID());
            intent.putExtra("contentViewModuleName", getContentViewModuleName());
            intent.putExtra("contentViewModuleVersion", getContentViewModuleVersion());
            intent.putExtra("params", param);
            context.startActivity(intent);
        }
        // The object is created before put, so if put throws, the caller gets an object without
        // the "return" key rather than null.
        JSONObject res_object = null;
        try {
            res_object = new JSONObject();
            res_object.put("return", res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res_object;

    }

    public void setTitle(String title) {

    }

    /**
     * Delegates to runAsActivity and drops its JSON result.
     */
    @Override
    protected void startPlugin(Context context, String param) {
        runAsActivity(context, param);
    }
}
