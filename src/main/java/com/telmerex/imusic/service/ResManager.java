/*
 * Opens a resource described by a JSON object, choosing how by its resType. Type 5 plays a ring in
 * the main player, 4 opens a color ring in the sub player, and 80 starts a radio station by resId.
 * Type 33 and the catalog types 70, 32, 10, 44 and 54 get an "action" field and go to a plugin;
 * any other type shows a "cannot open" toast. The plugin is the one named by moduleKey, or else
 * the type's default module, which also serves as the fallback when the named plugin reports a
 * failed load. Catalog types are refused offline unless a cached catalog exists.
 */
package com.telmerex.imusic.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.imusic.net.handler.CacheHandler;
import com.telmerex.model.PlayModel;
import com.telmerex.module.IModule;
import com.telmerex.module.ModuleManager;
import com.telmerex.module.db.entity.ModuleEntity;
import com.telmerex.net.imusic.element.ColorRing;
import com.telmerex.net.imusic.element.Ring;
import com.telmerex.util.JSONUtil;
import com.telmerex.util.imusic.DataConverter;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.player.subPlayer.SubPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ResManager {
    public static final String TAG = "ImusicResManager";

    /**
     *
     * @param jsonObject 资源的全部的JSON信息
     */
    public static void showResource(final Context context, JSONObject jsonObject){
        if (jsonObject == null) {
            Log.e("ResManager", "Can not show the resource,the params is null.", new NullPointerException());
            return;
        }

        JSONObject jsonParams = null;
        try {
            // The whole resource goes in as "msg" by reference, so the "action" added to
            // jsonObject below still reaches the plugin through jsonParams.
            jsonParams = new JSONObject();
            jsonParams.put("title", JSONUtil.getString(jsonObject, "resName", null));
            jsonParams.put("msg", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing resType reads as 0 and ends in the "cannot open" toast.
        int resType = JSONUtil.getInt(jsonObject, "resType", 0);
        String moduleKey =  JSONUtil.getString(jsonObject, "moduleKey", null);

        String moduleVersion =  JSONUtil.getString(jsonObject, "moduleVersion", null);
        //如果是铃声，调用播放器播放试听
        if (resType == 5) {
            Ring ring = new Ring();
            ring.fromJSON(jsonObject);

            PlayModel model = DataConverter.RingToPlayModule(ring, 0, true);
            ImusicApplication.getInstence().getMainPlayer().playMusic(model);
            return;
        }else if(resType == 4){
            ColorRing colorRing = new ColorRing();
            colorRing.fromJSON(jsonObject);

            PlayModel model = DataConverter.colorRingToPlayModule(colorRing, 2, true);
            // When conversion gives no model nothing is shown, but the method still returns here.
            if (model != null) {
                List<PlayModel> playList = new ArrayList<PlayModel>();
                playList.add(model);
                SubPlayer.show(context, playList, true);
            }
            return;
        }else if(resType == 33){
            try {
                jsonObject.put("action", "setRingBox");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(resType == 70 ||
                resType == 32 ||
                resType == 10 ||
                resType == 44  ||
                resType == 54){
            //检查网络是否连接，如果没有连接，检查是否有缓存数据
            boolean isNetworkConnectivity = NetworkUtil.isNetworkConnectivity(context);
            if(!isNetworkConnectivity){
                // Builds the key the catalog cache would be stored under, e.g. resId 1200 gives
                // "get_catalog_1200". A hit requires that a command's mark ID had exactly this
                // form when it was cached.
                String resId = JSONUtil.getInt(jsonObject, "resId", 0)+"";
                String key = "get_catalog_" + resId;
                if(CacheHandler.getCachedValue(context, key) == null){
                    Toast.makeText(context, R.string.net_exception_find_no_cache_data, 200).show();
                    return;
                }
            }

            try {
                jsonObject.put("action", "setCatalog");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (resType == 80) {
            ImusicApplication.getInstence().getMainPlayer().playRadio(
                    JSONUtil.getInt(jsonObject, "resId", 0));
            return;
        } else {
            Toast.makeText(context, R.string.can_not_open_this_res, 200).show();
            return;
        }

        // Without a moduleKey, the type's default module is used, and only if its moduleType is 2.
        if (TextUtils.isEmpty(moduleKey)) {
            ModuleEntity moduleEntity = ModuleManager.getResDefaultModule(context, resType, false);//查找默认处理插件
            if (moduleEntity != null && moduleEntity.moduleType == 2) {
                ModuleManager.startPlugin(context, moduleEntity.name, jsonParams.toString(), null);
            } else {
                Toast.makeText(context, R.string.can_not_open_this_res, 200).show();
            }
        } else {
            final JSONObject finalJsonParams = jsonParams;
            ModuleManager.startPlugin(context, moduleKey, moduleVersion, jsonParams.toString(), new IModule.MessageListener(context){
                @Override
                public void handleMessage(String mesg) {
                    if (!TextUtils.isEmpty(mesg)){
                        try {
                            JSONObject jsonObject = new JSONObject(mesg);
                            String action = jsonObject.getString("action");
                            // Only "loadModuleFinished" messages matter here, and a missing
                            // "success" counts as success. A message without "action" throws
                            // inside getString and is only logged.
                            if("loadModuleFinished".equals(action)){
                                boolean success = JSONUtil.getBoolean(jsonObject, "success", true);
                                if(!success){
                                    ModuleEntity defaultModuleEntity = ModuleManager.getResDefaultModule(context, resType, false);//查找默认处理插件
                                    if (defaultModuleEntity != null && defaultModuleEntity.moduleType == 2) {
                                        // The fallback start passes no listener, so a failure of
                                        // the default module triggers nothing further.
                                        ModuleManager.startPlugin(context, defaultModuleEntity.name, finalJsonParams.toString(), (IModule.MessageListener)null);
                                    } else {
                                        Toast.makeText(context, R.string.can_not_open_this_res, 200).show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
