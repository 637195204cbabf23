/*
 * Cordova plugin that turns a JSON array of track objects from the web page into PlayModel entries
 * and hands them to a player. The action picks both the musicType stamped on every entry and the
 * player: play_online goes to the application's main player, while play_crbt and play_ring open
 * the sub-player. If no entry arrives flagged as playing, the first one is marked, so the list
 * always has a starting track.
 */
package com.telmerex.webviewPlugin;

import com.telmerex.model.PlayModel;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.player.mainPlayer.MainPlayer;
import com.zenteza.crbtcool.ui.player.subPlayer.SubPlayer;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 实现webviewplugin的PlayMusic客户端插件
 */
public class PlayMusic extends Plugin {

    //播放曲库歌曲
    private static final String PLAY_ONLINE_MUSIC = "play_online";
    //播放彩铃
    private static final String PLAY_CRBT = "play_crbt";
    //播放铃声
    private static final String PLAY_RING = "play_ring";
    @Override

    public PluginResult execute(String action, JSONArray data, String callbackId) {
        PluginResult result = null;
        List<PlayModel> playModelList = new ArrayList<PlayModel>();
        try{
            if(data != null){
                //音乐类型
                int musicType = 0;
                // Maps the action to a type code: play_crbt gives 2 and play_ring gives 3, while
                // play_online or any other action keeps 0.
                if(PLAY_CRBT.equals(action)){
                    musicType = 2;
                }else if(PLAY_RING.equals(action)){
                    musicType = 3;
                }
                JSONObject musicJson;
                PlayModel playModel;
                boolean isPlaying = false;
                int length = data.length();
                for(int i=0;i<length;i++){
                    musicJson = data.getJSONObject(i);
                    playModel = new PlayModel();
                    if(musicJson.has("musicName")){
                        playModel.musicName = musicJson.getString("musicName");
                    }
                    if(musicJson.has("artist")){
                        playModel.songerName = musicJson.getString("artist");
                    }
                    // resID and type are read with getInt, so an element missing either one throws
                    // JSONException. The catch below then leaves result null instead of returning
                    // an error status.
                    playModel.resID = musicJson.getInt("resID");
                    playModel.type = musicJson.getInt("type");
                    if(musicJson.has("url")){
                        playModel.musicUrl = musicJson.getString("url");
                    }

                    // A missing isPlaying key counts as false.
                    playModel.isPlaying = musicJson.has("isPlaying") && musicJson.getBoolean("isPlaying");

                    if(playModel.isPlaying){
                        isPlaying = true;
                    }
                    playModel.musicType = musicType;
                    playModelList.add(playModel);
                }
                // Example: with three tracks and none flagged, track 0 ends up playing. If two
                // tracks are flagged, both stay flagged and nothing here changes.
                if(!isPlaying && !playModelList.isEmpty()){
                    playModelList.get(0).isPlaying = true;
                }
            }
            // With null data the list stays empty, so both branches below return an ERROR status.
            // Any action other than the three known ones falls through, and execute returns null.
            if(PLAY_ONLINE_MUSIC.equals(action)){
                MainPlayer mainPlayer = ImusicApplication.getInstence().getMainPlayer();
                if(mainPlayer == null){
                    result = new PluginResult(PluginResult.Status.ERROR,"mainPlayer is null");
                }else{
                    if(!playModelList.isEmpty()){
                        //播放歌曲列表
                        mainPlayer.playMusic(playModelList);
                        result = new PluginResult(PluginResult.Status.OK);
                    }else{
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }

                }
            }else if(PLAY_CRBT.equals(action) || PLAY_RING.equals(action)){
                if(playModelList.isEmpty()){
                    result = new PluginResult(PluginResult.Status.ERROR,"playmodel list is empty");
                }else{
                    SubPlayer.show(ctx.getContext(),playModelList,false);
                    result = new PluginResult(PluginResult.Status.OK);
                }

            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        return result;
    }
}
