package com.telmerex.imusic.service;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.R;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.model.CRBTInfo;
import com.telmerex.model.DownloadInfo;
import com.telmerex.model.Favorite;
import com.telmerex.model.MusicInfoManager;
import com.telmerex.model.Notification;
import com.telmerex.model.PlaylistManager;
import com.telmerex.model.Ring;
import com.telmerex.module.ModuleManager;
import com.telmerex.module.db.dao.RegDao;
import com.telmerex.module.db.entity.RegEntity;
import com.telmerex.net.NetConfig;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetAdviseList;
import com.telmerex.util.JSONUtil;
import com.zenteza.crbtcool.ui.MainActivity;
import com.zenteza.crbtcool.ui.advise.FunctionList;
import com.zenteza.crbtcool.ui.myself.module.LcoalMusicRinging;
import com.zenteza.crbtcool.ui.myself.module.LocalMusciSdcard;
import com.zenteza.crbtcool.ui.myself.module.LocalMusicDownload;
import com.zenteza.crbtcool.ui.myself.module.LocalMusicLove;
import com.zenteza.crbtcool.ui.myself.module.LocalMusicMessage;
import com.zenteza.crbtcool.ui.myself.module.LocalMusicRingtone;
import com.zenteza.crbtcool.ui.myself.module.LocalPlayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名称:ShortcutService.java<br>
 * 描述:快捷方式服务类，负责从模块接口中读取所有快捷方式<br>
 * 类型:JAVA<br>
 *
 */
public class ShortcutService {
    private Context mContext;
    private static ShortcutService mInstance;
    public Map<String, String> descs = new HashMap<String, String>();
    public Map<String, String> hintTexts = new HashMap<String, String>();
    public List<ShortcutInfo> shortcutInfos = new ArrayList<ShortcutInfo>();
    private List<DataChangeListener> listeners = null;

    public ShortcutService(Context context) {
        mContext = context;
        ModuleManager.registerRegListener(new ModuleManager.RegistryListener(mContext) {
            public void onChanged() {
                asyncInitData();
            }
        });
        asyncInitData();
    }

    private void asyncInitData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getShortcuts();
                getShortcutDesc();
                notifyDataChanged();
            }
        }).start();
    }

    public static ShortcutService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ShortcutService(context.getApplicationContext());
        }
        return mInstance;
    }

    public synchronized void addDataChangeListener(DataChangeListener listener) {
        if (listeners == null)
            listeners = new ArrayList<DataChangeListener>();
        this.listeners.add(listener);
    }

    public synchronized void getShortcutDesc() {
        List playLists = PlaylistManager.getAllPlayList(mContext);
        String desc = playLists.size() + mContext.getString(R.string.one);
        descs.put("sys://playList", desc);

        List localMusics = MusicInfoManager.getAllMusicInfo(mContext);
        String desc1 = localMusics.size() + mContext.getString(R.string.count);
        descs.put("sys://localMusic", desc1);

        List<Favorite> models = new DefaultDAO(mContext).queryToModel(Favorite.class, true, null, null, null);
        String desc2 = models.size() + mContext.getString(R.string.count);
        descs.put("sys://favourite", desc2);

        List<DownloadInfo> downloadInfos = new DefaultDAO(mContext).queryToModel(DownloadInfo.class, true, null, null, null);
        String desc3 = downloadInfos.size() + mContext.getString(R.string.count);
        descs.put("sys://downloadMusic", desc3);

        List<DownloadInfo> downloadInfos2 = new DefaultDAO(mContext).queryToModel(DownloadInfo.class, true, "state<>?", new String[]{String.valueOf(1)}, null);
        if (downloadInfos2.size() > 0) {
            String text = String.valueOf(downloadInfos2.size());
            this.hintTexts.put("sys://downloadMusic", text);
        } else {
            this.hintTexts.put("sys://downloadMusic", "");
        }

        String IMSI = PhoneUtil.getInstance(mContext).getIMSI();
        if (TextUtils.isEmpty(IMSI)) {
            IMSI = "99999999999999";
        }
        List<CRBTInfo> crbtInfos = new DefaultDAO(mContext).queryToModel(CRBTInfo.class, true, "imsi=?", new String[]{IMSI}, null);
        String desc4 = crbtInfos.size() + mContext.getString(R.string.count);
        descs.put("sys://myCrRing", desc4);

        List<Ring> rings = new DefaultDAO(mContext).queryToModel(Ring.class, true, null, null, null);
        String desc5 = rings.size() + mContext.getString(R.string.count);
        descs.put("sys://ringtone", desc5);

        List<Notification> notifications = new DefaultDAO(mContext).queryToModel(Notification.class, true, null, null, "id asc");
        String desc6 = notifications.size() + mContext.getString(R.string.single);
        descs.put("sys://message", desc6);

        List<Notification> notificationList = new DefaultDAO(mContext).queryToModel(Notification.class, true, "isRead=0", null, null);
        if (notificationList.size() > 0) {
            String text = String.valueOf(notificationList.size());
            this.hintTexts.put("sys://message", text);
        } else {
            this.hintTexts.put("sys://message", "");
        }

        //获取意见建议条数
        CmdGetAdviseList request = new CmdGetAdviseList();
        NetworkManager.getInstance().connector(mContext, request, new QuietHandler(mContext) {
            @Override
            protected void networkEnd(Object response) {
                if (response instanceof CmdGetAdviseList) {
                    CmdGetAdviseList resp = (CmdGetAdviseList) response;
                    List list = resp.response.results;
                    descs.put("sys://suggestion", list.size() + mContext.getString(R.string.single));
                    //更新对应快捷方式的描述（后台线程可能正在重建列表）
                    synchronized (ShortcutService.this) {
                        for (ShortcutInfo info : shortcutInfos) {
                            if (info.value.equals("sys://suggestion")) {
                                info.desc = list.size() + mContext.getString(R.string.single);
                                break;
                            }
                        }
                    }
                }

            }
        });

        for (ShortcutInfo shortcutInfo : shortcutInfos) {
            String tempDesc = descs.get(shortcutInfo.value);
            if (tempDesc != null) {
                shortcutInfo.desc = tempDesc;
            }
            String tempHintText = hintTexts.get(shortcutInfo.value);
            if (tempHintText != null) {
                shortcutInfo.hintText = tempHintText;
            }
        }
    }

    public synchronized void getShortcuts() {
        if (mContext != null) {
            shortcutInfos.clear();
            initLocalChildView(mContext);

            List<RegEntity> shortcuts = new RegDao(mContext).queryRegs("system/desktop/shortcut");//获得系统快捷方式的列表
            List<ShortcutInfo> tempInfos = new ArrayList<ShortcutInfo>();
            for (RegEntity regEntity : shortcuts) {
                Log.d("//", "//// shortcut shortcut:" + regEntity);
                ShortcutInfo shortcutInfo = null;
                String params = regEntity.params;
                if (!TextUtils.isEmpty(params)) {
                    shortcutInfo = new ShortcutInfo();
                    try {
                        JSONObject json = new JSONObject(params);
                        shortcutInfo.name = JSONUtil.getString(json, "title", "");
                        shortcutInfo.desc = JSONUtil.getString(json, "desc", "");
                        String icon = JSONUtil.getString(json, "icon", null);
                        shortcutInfo.iconPath = regEntity.getResPath(mContext, icon);
                        shortcutInfo.value = regEntity.value;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        shortcutInfo = null;
                    }
                } else {
                    Log.e("Shortcut", "the shortcut's params is empty");
                }

                if (shortcutInfo != null) {
                    tempInfos.add(shortcutInfo);
                }
            }

            if (tempInfos.size() > 0) {
                Collections.sort(tempInfos, new Comparator<ShortcutInfo>() {
                    @Override
                    public int compare(ShortcutInfo o1, ShortcutInfo o2) {
                        return o2.name.compareTo(o1.name);
                    }
                });

                int lastIndex = shortcutInfos.size() - 1;
                for (ShortcutInfo info : tempInfos) {
                    if (info.value.equals("plugin://com.telmerex.imusic.plugin.pluginCenter.Main")) {
                        shortcutInfos.add(lastIndex, info);
                    } else {
                        shortcutInfos.add(info);
                    }
                }
            }
        }
    }

    public static class ShortcutInfo {
        public String name;
        public String desc;
        public int iconResId;
        public String iconPath;
        public String value;
        public String hintText;
    }

    /**
     * 处理快捷方式路由的方法,路由值格式为key:// ,如sys://playList
     */
    public void handleShortcutValue(Context context, ShortcutInfo info) {
        if (info.value.startsWith("sys://")) {// 客户端系统自带的快捷方式
            String sysKey = info.value.substring("sys://".length());
            if ("playList".equals(sysKey)) {//我的歌单
                MainActivity.show(context, LocalPlayList.class.getName(), null);
            } else if ("localMusic".equals(sysKey)) {// 本地歌曲
                MainActivity.show(context, LocalMusciSdcard.class.getName(), null);
            } else if ("favourite".equals(sysKey)) {// 我的收藏
                MainActivity.show(context, LocalMusicLove.class.getName(), null);
            } else if ("downloadMusic".equals(sysKey)) {// 我的下载
                MainActivity.show(context, LocalMusicDownload.class.getName(), null);
            } else if ("myCrRing".equals(sysKey)) {// 我的炫铃
                MainActivity.show(context, LcoalMusicRinging.class.getName(), null);
            } else if ("ringtone".equals(sysKey)) {// 我的手机铃音
                MainActivity.show(context, LocalMusicRingtone.class.getName(), null);
            } else if ("suggestion".equals(sysKey)) {//常用功能列表
                FunctionList.show(context);
            } else if ("message".equals(sysKey)) {// 我的消息
                MainActivity.show(context, LocalMusicMessage.class.getName(), null);
            }

        } else if (info.value.startsWith("plugin://")) {// 插件快捷方式
            String pluginName = info.value.substring("plugin://".length());
            JSONObject params = new JSONObject();
            try {
                params.put("title", info.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ModuleManager.startPlugin(context, pluginName, params.toString(), null);
        }
    }

    public void initLocalChildView(Context context) {
        ShortcutInfo shortcutInfo = new ShortcutInfo();
        shortcutInfo.name = context.getString(R.string.my_song_list);
        shortcutInfo.value = "sys://playList";
        shortcutInfo.desc = "";
        shortcutInfo.iconResId = R.drawable.myself_playlist;
        shortcutInfos.add(shortcutInfo);

        shortcutInfo = new ShortcutInfo();
        shortcutInfo.name = context.getString(R.string.local_music);
        shortcutInfo.value = "sys://localMusic";
        shortcutInfo.desc = "";
        shortcutInfo.iconResId = R.drawable.myself_localmusic;
        shortcutInfos.add(shortcutInfo);

        shortcutInfo = new ShortcutInfo();
        shortcutInfo.name = context.getString(R.string.my_download);
        shortcutInfo.value = "sys://downloadMusic";
        shortcutInfo.desc = "";
        shortcutInfo.iconResId = R.drawable.myself_download;
        shortcutInfos.add(shortcutInfo);

        if (NetConfig.getIntConfig("isShowMyColorRing",0) == 1) {// 根据配置决定是否显示我的炫铃
            shortcutInfo = new ShortcutInfo();
            shortcutInfo.name = mContext.getString(R.string.my_crbt);
            shortcutInfo.value = "sys://myCrRing";
            shortcutInfo.desc = "";
            shortcutInfo.iconResId = R.drawable.myself_myringring;
            shortcutInfos.add(shortcutInfo);
        }
        shortcutInfo = new ShortcutInfo();
        shortcutInfo.name = context.getString(R.string.my_virbatering);
        shortcutInfo.value = "sys://ringtone";
        shortcutInfo.desc = "";
        shortcutInfo.iconResId = R.drawable.myself_myringtone;
        shortcutInfos.add(shortcutInfo);

        shortcutInfo = new ShortcutInfo();
        shortcutInfo.name = context.getString(R.string.my_message);
        shortcutInfo.value = "sys://message";
        shortcutInfo.desc = "";
        shortcutInfo.iconResId = R.drawable.myself_mymessage;
        shortcutInfos.add(shortcutInfo);
    }

    public synchronized void notifyDataChanged() {
        if (listeners != null && listeners.size() > 0) {
            List<DataChangeListener> tempList = new ArrayList<DataChangeListener>();
            for (DataChangeListener listener : listeners) {
                if (listener != null && listener.context != null) {
                    listener.notifyChanged();
                }
            }
            for (DataChangeListener listener : tempList) {
                listeners.remove(listener);
            }
        }
    }

    public static abstract class DataChangeListener {
        private Context context;
        private Handler uiHandler;

        public DataChangeListener(Context context) {
            this.context = context;
        }

        public void notifyChanged() {
            if (context != null) {
                if (uiHandler == null) {
                    uiHandler = new Handler(context.getMainLooper());
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onChanged();
                    }
                });
            }
        }

        protected abstract void onChanged();
    }

    public void refreshShortcutDesc() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getShortcutDesc();
                notifyDataChanged();
            }
        }).start();
    }
}
