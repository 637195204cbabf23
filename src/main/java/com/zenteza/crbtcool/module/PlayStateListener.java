/*
 * Receives play-state broadcasts and keeps only online tracks with a nonzero resource id and a
 * non-negative state. It records the latest id and state in static fields, then forwards them as
 * an "onPlayStateChanged" JSON message to each module added through registryModule. The module
 * list and the last-state fields are static, so they are shared by every receiver instance.
 */
package com.zenteza.crbtcool.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telmerex.module.IModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStateListener extends BroadcastReceiver {
	public static final String TAG = "PlayStateListener";
    public static final int PLAY_STATE_PLAY = 1;
    public static final int PLAY_STATE_PAUSE = 2;
    public static final int PLAY_STATE_STOP = 3;
    public static final int PLAY_STATE_WAIT = 4;
    public static final int PLAY_TYPE_ONLINE = 0;
    public static long resId = 0l;
    public static int playState = 0;
    /**
     * Modules are only ever added, never removed, and the same module can be added more than once.
     */
    private static List<IModule> modules = new ArrayList<IModule>(); 
    public static void registryModule(IModule module) {
    	modules.add(module);
    }
    
    /**
     * Builds a message such as {"action":"onPlayStateChanged","resId":42,"playState":1}; null
     * entries in the list are skipped.
     */
    public void notifyStateChanged(long resId,int playState) {
    	JSONObject json = new JSONObject();
    	try {
			json.put("action", "onPlayStateChanged");
			json.put("resId", resId);
			json.put("playState", playState);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	for(IModule module : modules) {
    		if(module != null) {
    			module.sendMessageIn(json.toString());
    		}
    	}
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        int musicType = intent.getIntExtra("musicType",PLAY_TYPE_ONLINE);
        long resId = intent.getLongExtra("resId", 0);
        int newState = intent.getIntExtra("state", 0);
        
        // A missing musicType defaults to online. A resId of 0, a negative state, or any
        // non-online type is logged and dropped.
        if (resId == 0 || newState < 0 || musicType != PLAY_TYPE_ONLINE) {
            Log.e(TAG, "invalid resId or playState");
            return;
        }
        // These assignments write the static fields, so the last state is visible to all
        // instances.
        this.resId = resId;
        this.playState = newState;
        
        Log.d(TAG, "////onReceive play state changed resId:" + this.resId + " state:" + this.playState + " musicType:" + musicType);
        notifyStateChanged(this.resId,this.playState);
    }
}
