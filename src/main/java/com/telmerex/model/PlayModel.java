/*
 * Describes one playable item (online, local, ringback or ring) as a database row plus in-memory
 * playback state. Every permission check parses the JSON text in flag into a Flag on each call and
 * compares one field with 1, so a missing or unparsable flag reads as not allowed. setFavOnline is
 * the only method here that writes: it rewrites flag and saves the whole row. equals matches
 * online items by resID and type, and local items by URL.
 */
package com.telmerex.model;

import android.content.Context;
import android.text.TextUtils;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.database.annotation.Column;
import com.telmerex.globalLibrary.database.annotation.Table;
import com.telmerex.net.imusic.element.Flag;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放对象
 */
@Table
public class PlayModel {
    /**
     * Values for musicType; equals gives its own rule only to TYPE_ONLINE and TYPE_LOCAL, and any
     * other value never compares equal.
     */
    public static final int TYPE_ONLINE = 0;
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_CRBT = 2;
    public static final int TYPE_RING = 3;
    /**
     * 歌曲名称
     */
    @Column
    public String musicName;
    /**
     * 播放URL
     */
    @Column
    public String musicUrl;
    /**
     * 歌手名字,来自网络为歌手名称 ,来自本地为相册
     */
    @Column
    public String songerName;
    @Column
    public boolean isRadio;
    /**
     * 是否正在播放
     */
    @Column
    public boolean isPlaying;
    /**
     * 是否默认列表
     */
    public boolean isDefault;
    /**
     * 是否发送过开始播放的消息。歌手信息需要用到
     */
    public boolean isSendPlaySuccessMsg;
    /**
     * 播放的位置
     */
    public int playTime;
    /**
     * 歌曲下载URL
     */
    public String downloadUrl;
    /**
     * 歌手取信息需要的URL
     */
    public String playInfoUrl;
    /**
     * Server resource id; together with type it identifies an online item in equals.
     */
    @Column
    public long resID;
    /**
     * 0：在线播放 1：本地播放
     */
    @Column
    public int musicType;
    @Column
    public int type;
    /**
     * 标签
     */
    @Column
    public String flag;
    public String price;
    @Column
    public int goodNum;
    @Column
    public int badNum;
    @Column
    public int finishTime;
    @Column
    public int limitTime;
    /**
     * Autoincrement id, copied by clone but used by neither equals nor the flag checks.
     */
    @Column(autoincrement = true)
    public int id;
    /**
     * clone copies this reference, so the copy and the original share one lyrics object.
     */
    public Object lrc;
    public List<String> picInfos; // 歌手外拉的图片信息

    /**
     * 是否允许下载
     */
    public boolean allowDownloadMusic() {
        // Starts false, so an empty flag or a JSONException falls through to false; only downFlag
        // == 1 grants download.
        boolean b = false;
        try {
            if (!TextUtils.isEmpty(flag)) {
                Flag f = new Flag();
                f.fromJSON(new JSONObject(flag));
                b = f.downFlag == 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * 是否允许收藏到网络
     */
    public boolean isFavOnline() {
        boolean b = false;
        try {
            if (!TextUtils.isEmpty(flag)) {
                Flag f = new Flag();
                f.fromJSON(new JSONObject(flag));
                b = f.favoriteFlag == 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * 收藏到网络开关
     * 
     * @param context
     */
    public void setFavOnline(Context context, boolean fav) {
        try {
            // When flag is empty, a fresh Flag is used, so the other permission fields keep
            // whatever defaults Flag starts with.
            Flag f = new Flag();
            if (!TextUtils.isEmpty(flag)) {
                f.fromJSON(new JSONObject(flag));
            }
            f.favoriteFlag = fav ? 1 : 0;
            // flag is reassigned only after parsing and serializing succeed; a JSONException skips
            // both this assignment and the database update.
            flag = f.toJSON(null).toString();
            // Writes every column of this object, not just flag, back to the row matched by its
            // primary key.
            DefaultDAO dao = new DefaultDAO(context);
            dao.updateByPrimaryKey(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否有听彩铃的权力
     */
    public boolean allowCRBTListen() {
        boolean b = false;
        try {
            if (!TextUtils.isEmpty(flag)) {
                Flag f = new Flag();
                f.fromJSON(new JSONObject(flag));
                b = f.crListenFlag == 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * 是否有听正式音乐的权力
     */
    public boolean allowMusicListen() {
        boolean b = false;
        try {
            if (!TextUtils.isEmpty(flag)) {
                Flag f = new Flag();
                f.fromJSON(new JSONObject(flag));
                // Each check re-parses flag, so testing several permissions costs one JSON parse
                // per call.
                b = f.listenFlag == 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * 是否有听振铃的权力
     */
    public boolean allowRingListen() {
        boolean b = false;
        try {
            if (!TextUtils.isEmpty(flag)) {
                Flag f = new Flag();
                f.fromJSON(new JSONObject(flag));
                b = f.zlListenFlag == 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * 是否允许购买彩铃
     */
    public boolean allowPurchaseCRBT() {
        boolean b = false;
        try {
            if (!TextUtils.isEmpty(flag)) {
                Flag f = new Flag();
                f.fromJSON(new JSONObject(flag));
                b = f.crFlag == 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return b;
    }

    @Override
    public PlayModel clone() {
        // Field-by-field copy; isDefault, playInfoUrl, price and picInfos are not copied and stay
        // at their defaults in the new object.
        PlayModel model = new PlayModel();
        model.musicType = musicType;
        model.id = id;
        model.badNum = badNum;
        model.goodNum = goodNum;
        model.musicName = musicName;
        model.songerName = songerName;
        model.downloadUrl = downloadUrl;
        model.finishTime = finishTime;
        model.limitTime = limitTime;
        model.flag = flag;
        model.musicUrl = musicUrl;
        model.isPlaying = isPlaying;
        model.isSendPlaySuccessMsg = isSendPlaySuccessMsg;
        model.lrc = lrc;
        model.resID = resID;
        model.type = type;
        model.isRadio = isRadio;
        model.playTime = playTime;
        return model;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof PlayModel) {
            PlayModel temp = (PlayModel) o;
            // The branch is picked by the argument's musicType, not this object's; for example, an
            // online argument with resID 42 and type 1 equals this object whenever this object
            // also has resID 42 and type 1, whatever this.musicType is.
            if (temp.musicType == TYPE_ONLINE) {
                if (temp.resID == resID && temp.type == type) {
                    result = true;
                } else {
                    result = false;
                }
            } else if (temp.musicType == TYPE_LOCAL) {
                // A null musicUrl on the argument never matches, even when this musicUrl is also
                // null.
                if (temp.musicUrl != null && temp.musicUrl.equals(musicUrl)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } else {
            result = false;
        }
        // Arguments with TYPE_CRBT, TYPE_RING or any other musicType reach here with result still
        // false.
        return result;
    }

    @Override
    public String toString() {
        return "PlayModel [flag=" + flag + ", musicName=" + musicName + ", musicUrl=" + musicUrl + ", songerName=" + songerName + ", isPlaying="
                + isPlaying + ", isRadio=" + isRadio + ", badNum=" + badNum + ", finishTime=" + finishTime + ", goodNum=" + goodNum + ", limitTime="
                + limitTime + ", musicType=" + musicType + ", type=" + type + ", resID=" + resID + ", id=" + id + ", picInfos=" + picInfos
                + ", downloadUrl=" + downloadUrl + ", playInfoUrl=" + playInfoUrl + ", price=" + price + ", isDefault=" + isDefault + ", isSendPlaySuccessMsg="
                + isSendPlaySuccessMsg + ", playTime=" + playTime + "]";
    }
}
