/*
 * Static helpers that create, find and delete PlayList rows and keep each list's songs as a
 * musicId string of the form "(3,5,7)". That string is both the stored membership and a ready SQL
 * IN list. getMusicIds reads it back by collecting every digit run into a set, addMusic and
 * delMusic edit that set and write it back as a new string, and the two query methods append it
 * after "id in". addMusic also inserts unknown songs into the MusicInfo table and reports the
 * outcome in a Toast.
 */
package com.telmerex.model;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.telmerex.globalLibrary.database.DefaultDAO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 播放列表管理
 *
 */
public class PlaylistManager {

    /**
     * Private, so the class is used only through its static methods.
     */
    private PlaylistManager() {

    }

    /**
     * Matches each run of digits, so the commas and parentheses in musicId are ignored.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    /**
     * 新建播放列表
     *
     * @param context
     * @param plName
     *            播放列表名称
     * @return true:成功
     *
     */
    public static boolean createPlayList(Context context, String plName) {
        PlayList playList = new PlayList();
        playList.name = plName;
        DefaultDAO dao = new DefaultDAO(context);
        // insert signals failure with -1, the only result treated as failure here.
        long datandUD = dao.insert(playList);
        if (datandUD != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除播放列表
     *
     * @param context
     * @param playList
     *            将要删除的播放列表对象
     * @return true:成功
     */
    public static boolean delPlayList(Context context, PlayList playList) {
        DefaultDAO dao = new DefaultDAO(context);
        // Success needs at least one deleted row; a list with no matching primary key returns
        // false.
        long datandUD = dao.deleteByPrimaryKey(playList);
        if (datandUD > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取播放列表
     *
     * @param context
     * @return 播放列表对象
     */
    public static List<PlayList> getAllPlayList(Context context) {
        DefaultDAO dao = new DefaultDAO(context);
        List<PlayList> lists = dao.queryToModel(PlayList.class, true, null, null, "id asc");
        return lists;
    }

    /**
     * 根据播放列表查音乐个数
     *
     * @param context
     * @param playList
     *            播放列表对象
     * @return 音乐数量
     */
    public static int getMusicCountByPlayList(Context context, PlayList playList) {
        DefaultDAO dao = new DefaultDAO(context);
        int size = 0;
        if (playList != null && !TextUtils.isEmpty(playList.musicId)) {
            HashSet<Integer> set = getMusicIds(playList);
            // A musicId that holds no digits yields an empty set and skips the query, so the count
            // stays 0; the set serves only as this guard, because the query uses the raw musicId
            // string.
            if (set.size() > 0) {
                size = dao.queryCount(MusicInfo.class, true, "id in " + playList.musicId,
                        null, "pinyin asc");
            }
        }
        return size;
    }

    /**
     * 根据播放列表查音乐
     *
     * @param context
     * @param playList
     *            播放列表对象
     * @return 音乐对象集合
     */
    public static List<MusicInfo> getMusicList(Context context, PlayList playList) {
        DefaultDAO dao = new DefaultDAO(context);
        List<MusicInfo> lists = null;
        if (playList != null && !TextUtils.isEmpty(playList.musicId)) {
            HashSet<Integer> set = getMusicIds(playList);
            if (set.size() > 0) {
                // Returns null, not an empty list, when the playlist is null, has an empty musicId
                // or holds no ids.
                lists = dao.queryToModel(MusicInfo.class, true, "id in " + playList.musicId,
                        null, "pinyin asc");
            }
        }
        return lists;
    }

    /**
     * 添加音乐
     *
     * @param context
     * @param playList
     *            播放列表对象
     * @param lists
     *            需要添加的音乐对象的集合
     * @return true:成功
     */
    public static boolean addMusic(Context context, PlayList playList, List<MusicInfo> lists) {
        String result = "";
        boolean b = false;
        if (playList != null && lists != null && lists.size() > 0) {
            DefaultDAO dao = new DefaultDAO(context);
            // The whole library is loaded once, so each new song can be matched against it in
            // memory.
            List<MusicInfo> allMusics = new DefaultDAO(context).queryToModel(MusicInfo.class, true, null, null, "pinyin asc");
            List<MusicInfo> needAdd = new ArrayList<MusicInfo>();
            for (MusicInfo m : lists) {
                // Local songs (a non-empty path that is not a network URL) match a stored row by
                // path; online songs match by a positive resID, an equal type and a stored row
                // that is online. A match copies the stored id into m, so m is not inserted again.
                if (m.id <= 0) { // ID不大于0，说明该歌曲数据库没有，需要查看是否是重复添加的歌曲
                    boolean isExits = false;
                    for (MusicInfo u : allMusics) {
                        if (!TextUtils.isEmpty(m.path) && !URLUtil.isNetworkUrl(m.path)) {
                            if (m.path != null && m.path.equals(u.path)) {
                                m.id = u.id;
                                isExits = true;
                                break;
                            }
                        } else if (m.isOnline) {
                            if (m.resID > 0 && m.resID == u.resID && m.type == u.type && u.isOnline) {
                                m.id = u.id;
                                isExits = true;
                                break;
                            }
                        }
                    }
                    if (!isExits) {
                        needAdd.add(m);
                    }
                }
            }
            // Only songs with no stored match are inserted; the loop below reads each song's id
            // after these inserts.
            for (MusicInfo m : needAdd) {
                dao.insert(m);
            }
            HashSet<Integer> set = getMusicIds(playList);
            // Example: musicId "(3,5)" and songs with ids 5 and 7 give rCount 1 and the set
            // {3,5,7}; a song listed twice in lists counts as a repeat the second time.
            int rCount = 0; // 重复音乐数量
            for (MusicInfo m : lists) {
                if (set.contains(m.id)) {
                    rCount++;
                } else {
                    set.add(m.id);
                }
            }
            // The list is written only when at least one id is new, so the set is non-empty and
            // deleteCharAt removes the trailing comma. HashSet order is unspecified, so the ids in
            // musicId need not be sorted.
            if (rCount < lists.size()) {
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                for (int s : set) {
                    sb.append(s);
                    sb.append(",");
                }
                sb.deleteCharAt(sb.length() - 1);
                sb.append(")");
                playList.musicId = sb.toString();
                long datandUD = dao.updateByPrimaryKey(playList);
                if (datandUD > 0) {
                    b = true;
                } else {
                    b = false;
                }
                if (b) {
                    // With the example above, the message reports 1 repeated song and 1 added
                    // song.
                    if (rCount > 0) {
                        // 部分歌曲重复
                        result = rCount + context.getString(R.string.no_repeat_add_song) + (lists.size() - rCount) + context.getString(R.string.song_add_success);
                    } else {
                        // 全部添加成功
                        result = lists.size() + context.getString(R.string.song_add_success);
                    }
                } else {
                    // 歌曲添加失败
                    result = context.getString(R.string.song_add_fail);
                }
            } else {
                // 已添加
                result = context.getString(R.string.all_added);
                // If every song is already in the list, the call counts as success and nothing is
                // written.
                b = true;
            }
        } else {
            // A null playlist or a null or empty song list shows a prompt and returns false.
            result = context.getString(R.string.pls_select_song);
        }
        if (!TextUtils.isEmpty(result)) {
            // Every branch sets result, so each call shows a Toast; this must run on a thread with
            // a Looper, normally the main thread.
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        }
        return b;
    }

    /**
     * 从播放列表中删除音乐
     *
     * @param context
     * @param playList
     *            播放列表对象
     * @param lists
     *            需要删除的音乐集合
     * @return true:成功
     */
    public static boolean delMusic(Context context, PlayList playList, List<MusicInfo> lists) {
        boolean b = false;
        if (playList != null && lists != null && lists.size() > 0) {
            // Ids that are not in the list are ignored; the remaining set is rewritten as the new
            // musicId.
            HashSet<Integer> set = getMusicIds(playList);
            for (MusicInfo m : lists) {
                if (set.contains(m.id)) {
                    set.remove(m.id);
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            for (int s : set) {
                sb.append(s);
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(")");
            playList.musicId = sb.toString();
            DefaultDAO dao = new DefaultDAO(context);
            long datandUD = dao.updateByPrimaryKey(playList);
            // Returns false when lists is empty, playList is null or the update changes no row.
            if (datandUD > 0) {
                b = true;
            }
        }
        return b;
    }

    /**
     * A null playlist or an empty musicId gives an empty set. Example: "(12,7,12)" yields {12,7},
     * because duplicates collapse.
     */
    public static HashSet<Integer> getMusicIds(PlayList playList) {
        HashSet<Integer> set = new HashSet<Integer>();
        if (playList != null && !TextUtils.isEmpty(playList.musicId)) {
            Matcher m = NUMBER_PATTERN.matcher(playList.musicId);
            while (m.find()) {
                // A digit run beyond int range makes parseInt throw NumberFormatException, which
                // is not caught here.
                int v = Integer.parseInt(m.group());
                set.add(v);
            }
        }
        return set;
    }

    public static PlayList getPlayList(Context context, String playlistName) {
        PlayList playList = null;
        try {
            DefaultDAO dao = new DefaultDAO(context);
            // name is bound as a parameter; if several lists share a name, the first one returned
            // is used, and the result is null when none match or the query throws.
            List<PlayList> lists = dao.queryToModel(PlayList.class, true, "name=?",
                    new String[]{playlistName}, null);
            if (lists != null && lists.size() > 0) {
                playList = lists.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playList;
    }

    /**
     * 判断播放列表是否已经存在
     * @param context
     * @param title 标题
     * @return true 已存在；false不存在
     */
    public static boolean playlistExist(Context context, String title) {
        boolean result = false;
        // An empty or null title returns false without a query; createPlayList does not call this,
        // so callers must check names themselves.
        if (!TextUtils.isEmpty(title)) {
            DefaultDAO dao = new DefaultDAO(context);
            List<PlayList> lists = dao.queryToModel(PlayList.class, true, "name=?",
                    new String[]{title}, null);
            if (lists != null && !lists.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

}
