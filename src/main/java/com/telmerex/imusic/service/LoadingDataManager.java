/*
 * Keeps the splash-screen picture and its metadata current. checkLoadingData asks the server for
 * the current item and compares its id with the stored one. When the ids differ or nothing is
 * stored, it downloads the picture, and only after the download finishes is the new response
 * written to SharedPreferences. getLoadingData reads the stored JSON once into mCmdGetLoadingData,
 * which the network callback also replaces. getLoadingPicPath returns the local file while the
 * item's end date has not passed.
 */
package com.telmerex.imusic.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.R;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetLoadingData;
import com.telmerex.util.HttpDownloader;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页广告管理
 *
 */
public class LoadingDataManager {

    private static final String CONFIG_NAME = "loading_data_config";
    private static final String CONFIG_OLD_VALUE = "old_value";
    private static final String LOADING_PIC_NAME = "loading_pic.jpg";

    private Context context = null;
    /**
     * Holds the in-memory copy, either rebuilt from preferences or the latest server command.
     * saveLoadingData persists whatever this field holds when a download completes.
     */
    private CmdGetLoadingData mCmdGetLoadingData = null;

    public LoadingDataManager(Context context) {
        this.context = context;
    }

    /**
     * The file name comes from the URL, so the download and the later lookup resolve the same URL
     * to the same file.
     */
    private String getLoadingPicName(String url){
        return HttpDownloader.getCacheName(url);
    }

    private String getLoadingPicSavePath(){
        String loadingPictPath = context.getString(R.string.loading_pic);
        // A configured path containing "sdcard" is used as it is; any other path is appended to
        // the external storage directory, e.g. "/app/pic" becomes "<external dir>/app/pic".
        if(loadingPictPath.contains("sdcard")){
        }else{
            loadingPictPath = Environment.getExternalStorageDirectory() + loadingPictPath;
        }

        // Guarantees a trailing slash so the picture's file name can be appended directly.
        return loadingPictPath.endsWith("/") ?  loadingPictPath : (loadingPictPath +"/");
    }

    /**
     * 如果启动页广告内容更新了，从网络上获取
     * @param url 图片地址
     */
    private void getNewLoadPic(String url){
        if(TextUtils.isEmpty(url)){
            Log.e("LoadingDataManager", "could not get new loading picture form net ,this param is null");
        }else {
            String savePath = getLoadingPicSavePath() + getLoadingPicName(url);

            HttpDownloader.asyncDownLoadInList(context, url, savePath, new HttpDownloader.DownFileListener(context) {
                @Override
                public boolean onProgress(String url, long loaded, long total) {
                    return false;
                }
                @Override
                public void onFinished(String url, String info) {
                    // Saves the field's value at finish time, which networkEnd set to the new
                    // command right after starting this download. If the download fails, onError
                    // saves nothing, so the old id stays stored and the next check tries again.
                    saveLoadingData(mCmdGetLoadingData);
                }
                @Override
                public void onError(String url, String error) {

                }
            });

        }
    }

    private void saveLoadingData(CmdGetLoadingData data){
        if(data == null || data.response == null){
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Only the response is stored; getLoadingData rebuilds a command that has just this
        // response.
        editor.putString(CONFIG_OLD_VALUE, data.response.toJSON(null).toString());
        editor.commit();
    }

    /**
     * 从服务端获取最新的广告信息
     */
    public void checkLoadingData(){
        Log.d("//", "//// loading checkLoadingData");
        CmdGetLoadingData cmd = new CmdGetLoadingData();
        cmd.request.id = 0;
        NetworkManager.getInstance().connector(context, cmd, new QuietHandler(context){
            @Override
            protected void networkEnd(Object obj) {
                CmdGetLoadingData cmd = (CmdGetLoadingData) obj;
                // Loads the stored item, if the field is still empty, so the comparison has
                // something to compare against. For example, stored id 3 against server id 4
                // triggers a new download, while equal ids do nothing.
                mCmdGetLoadingData = getLoadingData();
                Log.d("//", "//// loading checkLoadingData networkEnd");
                if(mCmdGetLoadingData == null || cmd.response.id.intValue() != mCmdGetLoadingData.response.id.intValue()){
                    getNewLoadPic(cmd.response.picUrl);
                    // Set after the download starts; onFinished then persists this command.
                    mCmdGetLoadingData = cmd;
                }
            }
        });
    }

    public CmdGetLoadingData getLoadingData(){
        if(mCmdGetLoadingData == null){
            SharedPreferences pref = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
            String str = pref.getString(CONFIG_OLD_VALUE, null);
            // A missing or empty value leaves the field null, so null is returned and the next
            // call reads preferences again.
            if(!TextUtils.isEmpty(str)){
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(str);
                    mCmdGetLoadingData = new CmdGetLoadingData();
                    mCmdGetLoadingData.response = new CmdGetLoadingData.Response();
                    mCmdGetLoadingData.response.fromJSON(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return mCmdGetLoadingData;
    }

    public String getLoadingPicPath(){
        String filePath = null;
        if(getLoadingData() != null){
            // A "yyyy-MM-dd" date parses to the start of that day in the default time zone. The
            // picture is therefore offered only until the end day begins, not through it.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date endDate = null;
            try {
                endDate = simpleDateFormat.parse(getLoadingData().response.endDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // An unparseable end date leaves endDate null, which is treated as no expiry.
            if(endDate == null ||  endDate.getTime() >= System.currentTimeMillis() ){
                String picName = getLoadingPicName(getLoadingData().response.picUrl);
                if(!TextUtils.isEmpty(picName)){
                    String picPath = getLoadingPicSavePath() + picName;
                    // Returns null unless the file exists, for example when the download has not
                    // completed yet.
                    if(new File(picPath).exists()){
                        filePath = picPath;
                    }
                }
            }
        }
        return filePath;
    }

}
