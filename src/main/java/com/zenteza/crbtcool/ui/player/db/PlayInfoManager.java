/*
 * Reads and changes the play queue and the radio list, both held as PlayModel rows in one table
 * split by isRadio, and chooses which song comes next or before. getInstence hands out one shared
 * instance but swaps in the caller's Context on every call, so database and preference access
 * always uses the most recent Context. getNextPlayInfo combines the stored play mode, the row
 * flagged isPlaying and the matching list, and caches its pick in nextPlayInfo for random mode.
 * delPlayModel works on a new thread and getNewRadio in a network callback, and both report back
 * through Handlers.
 */
package com.zenteza.crbtcool.ui.player.db;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.model.PlayModel;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetRadioInfo;
import com.telmerex.net.imusic.element.Ring;
import com.zenteza.crbtcool.ui.ImusicApplication;

import java.util.List;
import java.util.Random;

public class PlayInfoManager {

    /**
     * Play mode values stored under PLAY_MODE; list mode is the default when nothing is stored.
     */
    public static final int PLAY_MODE_LIST = 0;

    public static final int PLAY_MODE_SINGLE = 1;

    public static final int PLAY_MODE_RANDOM = 2;

    private static PlayInfoManager manager;

    private Context context;

    private static final String PLAY_MODE = "PLAY_MODE";

    /**
     * Last result of getNextPlayInfo. In random mode it is handed back again until it becomes the
     * current song or a manual step resets it.
     */
    private PlayModel nextPlayInfo;// 下一首播放歌曲缓存

    /**
     * True once a random pick is waiting in nextPlayInfo. It is cleared when the current song
     * equals that pick, on a non-auto step, or through setHasGetRundom.
     */
    private boolean hasGetRundom = false;

    /**
     * Keeps getNewRadio to one pending request. Both network callbacks reset it.
     */
    private boolean isGetNewRadio = false;

    private PlayInfoManager() {
    }

    /**
     * The instance is created on first use, and every call overwrites its Context with the one
     * passed.
     */
    public static PlayInfoManager getInstence(Context context) {
        if (manager == null) {
            manager = new PlayInfoManager();
        }
        manager.context = context;
        return manager;
    }

    /**
     * 删除播放列表指定歌曲
     */
    public void delPlayModel(final List<PlayModel> playmodelList,
                             final Handler _handler) {
        // Bound to the main looper so setPlayModel runs on the UI thread even though messages come
        // from the worker thread below. A null obj clears the current model.
        final Handler playerhandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                PlayModel currentChose = null;
                if (msg.obj instanceof PlayModel) {
                    currentChose = (PlayModel) msg.obj;
                } else {
                    currentChose = null;
                }
                ImusicApplication.getInstence().setPlayModel(currentChose);
            }

        };

        new Thread() {
            public void run() {
                DefaultDAO dao = new DefaultDAO(context);
                PlayModel deletedPlayingModel = null;
                // 被删歌曲中正在播放的一首
                for (PlayModel model : playmodelList) {
                    if (model.isPlaying) {
                        playerhandler.obtainMessage(0, null).sendToTarget();
                        MusicPlayerServiceManager.stop();

                        final Intent intent = new Intent(
                                "com.zenteza.brctcool.play.statechanged");
                        intent.putExtra("resId", model.resID);
                        intent.putExtra("state", 3);
                        context.sendBroadcast(intent);
                        deletedPlayingModel = model;
                        break;
                    }
                }

                // Deletes the rows whose id matches each model's id field.
                dao.deleteListByField(playmodelList, "id=?",
                        new String[]{"id"});

                // If the playing song was removed, the first remaining queue row (lowest id, radio
                // rows excluded) is flagged playing, saved and posted as the current model. An
                // empty queue leaves the current model cleared.
                if (deletedPlayingModel != null) {
                    List<PlayModel> allPlayModel = getPlayList();
                    PlayModel willPlayModel = null;
                    if (!allPlayModel.isEmpty()) {
                        willPlayModel = allPlayModel.get(0);
                    }
                    if (willPlayModel != null) {
                        willPlayModel.isPlaying = true;
                        dao.updateByPrimaryKey(willPlayModel);
                        playerhandler
                                .obtainMessage(0, willPlayModel).sendToTarget();
                    }
                }

                // The caller's handler gets message 0 only after deletion and any replacement are
                // done.
                if (_handler != null) {
                    _handler.sendEmptyMessage(0);
                }
            }
        }.start();

    }

    /**
     * 获取当前播放歌曲信息
     */
    public PlayModel getCurrentPlayInfo(boolean isRadio) {

        DefaultDAO presolver = new DefaultDAO(context);
        String selection = "";
        // isPlaying and isRadio are stored as numbers, so <>0 means true. Only the first matching
        // row is returned, or null when none match.
        if (isRadio) {
            selection = "isPlaying<>0 and isRadio<>0";
        } else {
            selection = "isPlaying<>0 and isRadio=0";
        }
        List<PlayModel> modelList = presolver.queryToModel(PlayModel.class,
                true, selection, null, null);
        if (modelList != null && modelList.size() > 0) {
            return modelList.get(0);
        }
        return null;
    }

    /**
     * 获取新的电台
     */
    public void getNewRadio(int radioId, final Handler handler) {
        // A second call while a request is pending returns at once, and its handler receives no
        // message.
        if (isGetNewRadio) {
            return;
        }
        isGetNewRadio = true;
        final CmdGetRadioInfo getRadio = new CmdGetRadioInfo();
        // Asks for the first page of up to 20 songs of the given radio.
        getRadio.request.page = 1;
        getRadio.request.maxRows = 20;
        getRadio.request.radioId = radioId;
        NetworkManager.getInstance().connector(context, getRadio,
                new QuietHandler(context) {
                    @Override
                    protected void networkEnd(Object cmd) {
                        if (cmd instanceof CmdGetRadioInfo) {
                            List<Ring> ringList = ((CmdGetRadioInfo) cmd).response.result;
                            if (ringList != null && !ringList.isEmpty()) {
                                // Each Ring becomes a radio PlayModel, with its flag stored as
                                // JSON text.
                                java.util.List<PlayModel> playList = new java.util.ArrayList<PlayModel>();
                                for (Ring ring : ringList) {
                                    PlayModel info = new PlayModel();
                                    info.resID = ring.resId;
                                    info.type = ring.resType;
                                    info.musicName = ring.resName;
                                    info.songerName = ring.singer;
                                    info.flag = ring.flag.toJSON(null)
                                            .toString();
                                    info.isRadio = true;
                                    playList.add(info);
                                }
                                DefaultDAO presolver = new DefaultDAO(context);
                                // Rows are matched on resID and type, with flag as the field array
                                // passed alongside.
                                presolver.insertOrUpdateByField(playList,
                                        new String[]{"flag"}, "resID=? and type=?",
                                        new String[]{"resID", "type"});
                                // Message 1 carries the new list. Message 0 means the response had
                                // no songs, an unexpected result came back, or a network error
                                // occurred.
                                if (handler != null) {
                                    handler.obtainMessage(1, playList).sendToTarget();
                                }
                            } else {
                                if (handler != null) {
                                    handler.sendEmptyMessage(0);
                                }
                            }
                        } else {
                            if (handler != null) {
                                handler.sendEmptyMessage(0);
                            }
                        }
                        // Cleared only after the result is stored and reported, so another fetch
                        // can start.
                        isGetNewRadio = false;
                    }

                    @Override
                    protected void networkError(Object cmd, String obj,
                                                String errorCode) {
                        isGetNewRadio = false;
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                });
    }

    /**
     * 获取下一首歌信息
     */
    public PlayModel getNextPlayInfo(boolean isAuto, boolean isRadio) {
        PlayModel currentInfo = null;
        try {
            // Radio always follows list order, whatever mode is stored.
            int type = isRadio ? PlayInfoManager.PLAY_MODE_LIST
                    : getPlayMode();
            currentInfo = getCurrentPlayInfo(isRadio);
            // Single mode repeats the current song, or returns null when none is playing.
            if (type == PLAY_MODE_SINGLE) {
                nextPlayInfo = currentInfo;
                return currentInfo;
            }
            List<PlayModel> list = null;
            if (isRadio) {
                list = this.getRadioList();
            } else {
                list = this.getPlayList();
            }
            int index = -1;
            // 循环模式
            if (type != PlayInfoManager.PLAY_MODE_RANDOM) {
                if (currentInfo != null) {
                    for (int i = 0, size = list.size(); i < size; i++) {
                        if (currentInfo.id == list.get(i).id) {
                            index = i;
                            break;
                        }
                    }
                    if (index < 0) {
                        currentInfo = null;
                    } else {
                        if (isAuto) {
                            index = index + 1;
                        } else {
                            index = index - 1;
                        }
                        if (index >= list.size() || index < 0) {
                            if (isAuto && index >= list.size()) {
                                index = 0;
                            } else if (!isAuto && index < 0) {
                                index = list.size() - 1;
                            }
                        }
                        currentInfo = list.get(index);
                    }
                    nextPlayInfo = currentInfo;
                    return currentInfo;
                } else {
                    nextPlayInfo = null;
                    return null;
                }
            } else
            // 随机模式
            {
                // A pick counts as used once it has become the current song; any manual step also
                // forces a new pick.
                if ((nextPlayInfo != null && currentInfo.equals(nextPlayInfo))
                        || !isAuto) {
                    hasGetRundom = false;
                }
                // The cached pick is reused only while it is still in the list, judged by
                // PlayModel.equals.
                if (nextPlayInfo != null && hasGetRundom
                        && list.contains(nextPlayInfo)) {
                    return nextPlayInfo;
                } else {
                    // Draws any index from 0 to size-1, so the current song itself can be picked
                    // again.
                    index = new Random().nextInt(list.size());
                    currentInfo = list.get(index);
                    hasGetRundom = true;
                    nextPlayInfo = currentInfo;
                    return currentInfo;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            currentInfo = null;
            return currentInfo;
        }
    }

    /**
     * 读取本地播放列表
     */
    public List<PlayModel> getPlayList() {
        DefaultDAO presolver = new DefaultDAO(context);
        // Queue rows come in ascending id order, which is the order used for stepping and for the
        // replacement in delPlayModel.
        List<PlayModel> modelList = presolver.queryToModel(
                PlayModel.class, true, "isRadio=0", null, "id asc");
        return modelList;
    }

    // 获取播放模式
    public int getPlayMode() {
        // The preference file is named after the app package.
        SharedPreferences sp = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        return sp.getInt(PLAY_MODE, PLAY_MODE_LIST);
    }

    /**
     * 读取本地电台列表
     */
    public List<PlayModel> getRadioList() {
        DefaultDAO presolver = new DefaultDAO(context);
        // Radio rows are returned in ascending id order, which PlaylistFragment uses to measure
        // the songs left.
        List<PlayModel> modelList = presolver.queryToModel(PlayModel.class,
                true, "isRadio<>0", null, "id asc");
        return modelList;
    }

    /**
     * Passing false makes the next random call draw a fresh song.
     */
    public void setHasGetRundom(boolean hasGetRundom) {
        this.hasGetRundom = hasGetRundom;
    }

    // 设置播放模式
    public void setPlayMode(int value) {
        // commit writes synchronously, so getPlayMode sees the value right after this returns.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .edit().putInt(PLAY_MODE, value).commit();
    }
}
