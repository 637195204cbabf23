/*
 * Caches the results of network commands in a local store keyed by each command's mark ID, and
 * replays them when there is no connection. After a live request completes, networkEnd turns the
 * result object into JSON with Gson and saves it. When connectivity fails, networkNotConnectivity
 * loads the entry, puts its "response" part back into the current command, and sets isFromCache
 * before calling networkEnd, so the replayed data is not written back again.
 */
package com.telmerex.imusic.net.handler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telmerex.module.db.dao.CacheDao;
import com.telmerex.module.db.entity.CacheEntity;
import com.telmerex.net.AutoParserCommand;
import com.telmerex.net.ICommand;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.util.GSONUtil;

import org.json.JSONObject;

public abstract class CacheHandler extends QuietHandler {

    /**
     * Becomes true once a cached value has been replayed, and from then on networkEnd saves
     * nothing. Nothing in this class sets it back to false.
     */
    private boolean isFromCache = false;

    public CacheHandler(Context context) {
        super(context);
    }

    /**
     * Fills a fresh entity with the key and lets the DAO load it in place. It returns the entity
     * on a hit and null otherwise, so callers can test whether cached data exists for a key.
     */
    public static CacheEntity getCachedValue(Context context, String key){
        CacheEntity entity = new CacheEntity();
        entity.resKey = key;

        CacheDao dao = new CacheDao(context);
        return dao.refreshEntity(entity) ? entity : null;
    }

    @Override
    protected void networkEnd(Object obj) {
        if (getNetCommand() == null || isFromCache) {
            return ;
        }

        ICommand command = getNetCommand();
        try {
            CacheEntity entity = new CacheEntity();
            entity.resKey = command.getMarkID();
            // Commands with a null or empty mark ID are never cached, because there is no key to
            // store them under.
            if (!TextUtils.isEmpty(entity.resKey)){
                entity.value = GSONUtil.getGsonInstence().toJson(obj);
                entity.type = 0;

                new CacheDao(context).save(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected boolean networkNotConnectivity(ICommand command) {
       String markId = null;
       try {
           markId = command.getMarkID();
       } catch (Exception e) {
           e.printStackTrace();
       }
       Log.d("//", "//// 网络连接中断,尝试重缓存中读取数据... command.id:"+markId);
       CacheEntity entity = new CacheEntity();
       entity.resKey = markId;
       if(new CacheDao(context).refreshEntity(entity)){
           String value = entity.value;
           Log.d("//", "//// get a net command cache value:"+value);
           try {
               ICommand command2 = getNetCommand();
               JSONObject obj = new JSONObject(value);
               // Only the stored JSON's "response" object goes to the command. If that key is
               // missing, getJSONObject throws, the catch logs it, and the method returns false
               // without the default offline handling.
               command2.setResResult(obj.getJSONObject("response").toString());
               this.isFromCache = true;

               // An AutoParserCommand hands its parsed object to networkEnd; any other command is
               // passed as it is.
               if (getNetCommand() instanceof AutoParserCommand){
                   AutoParserCommand autoCmd = (AutoParserCommand) command2;
                   networkEnd(autoCmd.getCmdObject());
               }else{
                   networkEnd(command2);
               }
               return true;
           } catch (Exception e) {
               e.printStackTrace();
           }
       }else{
           // When there is no cached entry, QuietHandler's own offline handling runs and false is
           // returned.
           super.networkNotConnectivity(command);
       }
       return false;
    }
}
