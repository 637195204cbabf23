/*
 * Runs the app's music player screen: a sliding drawer that holds a mini-player bar, the full
 * player with a seek bar and control buttons, and a flip-in playlist. Any request to play goes
 * through playMusic(PlayModel, boolean, boolean), which posts to playMusicHandler. That handler
 * resets the UI on a worker thread, then either plays a local path directly or resolves an online
 * track through cmdGetRing before calling playMusic(String). playMusic(String) starts the service
 * and begins a 500 ms polling loop in updateUIHandler. The loop reads the service status, updates
 * times and progress, advances on completion or error, and limits automatic skips with erroCount.
 * The static isRadio/radioId flags, the current PlayModel held by ImusicApplication and the last
 * shown playStatus are shared by all of these. createView registers the listeners, and
 * onDestroyView releases them.
 */
package com.zenteza.crbtcool.ui.player.mainPlayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.telmerex.globalLibrary.animation.Rotate3d;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.framework.DroidGapManager;
import com.telmerex.globalLibrary.util.HeadsetUtil;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.globalLibrary.util.SDCardMonitor;
import com.telmerex.model.PlayModel;
import com.telmerex.music.Status;
import com.telmerex.music.imp.MusicPlayer;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.net.Log;
import com.telmerex.net.NetConfig;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetRing;
import com.telmerex.net.imusic.CmdGuessUserLike;
import com.telmerex.net.imusic.CmdResPlayNotify;
import com.telmerex.net.imusic.element.PicInfo;
import com.telmerex.net.imusic.element.Ring;
import com.telmerex.util.AnimationUtil;
import com.telmerex.util.AppUtils;
import com.telmerex.util.ServiceManager;
import com.telmerex.view.SlidingDrawer;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.dialog.MessageHint;
import com.zenteza.crbtcool.service.InformationService;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ICreateViewIntoFragment;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.MainActivity;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.player.PlaylistFragment;
import com.zenteza.crbtcool.ui.player.db.PlayInfoManager;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.PlayListAdapter;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.PlaylistEdit;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MainPlayer extends BaseFragment {
    
    /**
     * Delay in milliseconds between two polling ticks of updateUIHandler, and the delay used when
     * polling restarts after opening the drawer.
     */
    private final static int UPDATE_UI_TIME = 500;
    /**
     * Length in milliseconds of each half of the 3D flip between the image/lyrics panel and the
     * playlist, so a full flip takes 1000 ms.
     */
    private final static int PLAYLIST_CHANGE_ANIMATION_DURATION = 500;
    /**
     * Cap on playlist length, used twice in savePlayModelList: first to trim the incoming list
     * around the playing item, then to delete the oldest stored rows.
     */
    private final static int PLAY_LIST_MUSIC_MAX_SIZE = 500;
    /**播放出错时的重试次数*/
    private final static int PLAY_ERROR_RETRY_COUNT = 4;
    
    /**
     * Static flag, so every instance shares it. It is set once the automatic ring-back purchase
     * has fired for the current online track, and playMusicHandler clears it when a new track is
     * loaded, so the purchase fires at most once per track.
     */
    private static boolean isAutoPurchaseCRBT = false;
    /**
     * The PlayerViewMain that createView builds into llPlayView, kept so onDestroyView can forward
     * the destroy call to it.
     */
    private ICreateViewIntoFragment createViewIntoFragment;
    
    private ImageView imgPlayOrClose;
    private ImageView btnPlayOrPause, btnPlayPre, btnPlayNext, btnPlayList;
    private ImageView imgPlaylistEdit;
    private ImageView btnPlayMode;
    public static boolean isRadio = false;//当前播放的source是否是广播
	public static int radioId;//只有当前是广播，这个值才是有意义的。
	/**
	 * Created and registered in createView with removal, shared and mounted actions; unregistered
	 * in onDestroyView.
	 */
	private SDCardMonitor sdCardMonitor;
    
    /**
     * Count of consecutive playback failures. Every failure path increments it, and it decides
     * whether playNextMusic is tried again.
     */
    private int erroCount = 0;
    
    /**
     * Observes the PlayModel table's content URI (registered in createView) and runs on the
     * Handler of the thread that created the fragment. Each change refreshes the next-song label.
     * In radio mode it checks whether the radio queue is running low. Otherwise it reloads the
     * stored playlist into the adapter.
     */
    private final ContentObserver playModelObserver = new ContentObserver(new Handler()) {
    	public void onChange(boolean selfChange) {
    	    txtSongerName.setText(getNextMusicName());
    	    if(isRadio){
            	PlayModel currentModel = ImusicApplication.getInstence().getPlayModel();
            	if (currentModel != null) {
            		List<PlayModel> radios = PlayInfoManager.getInstence(getSherlockActivity()).getRadioList();
            		int index = -1;
            		// Finds the current item in the stored radio list by matching both resID and
            		// type. index stays -1 when it is not found.
            		for(int i=0, radiosSize=radios.size(); i<radiosSize; i++){
            			PlayModel tempModel = radios.get(i);
            			if(tempModel.resID==currentModel.resID && tempModel.type==currentModel.type){
            				index = i;
            				break;
            			}
            		}
            		// 剩余的广播歌曲不多时，获取新的广播歌曲
            		if(index != -1 && (radios.size()-index) <= 3){
            			PlayInfoManager.getInstence(getSherlockActivity()).getNewRadio(radioId, null);
            		}
            	}
            }else{
                // The adapter exists only after showPlayList(true, ...) has run once, so changes
                // made before the playlist was first opened do not touch the list view.
                if (adapter != null) {
                    playModels = PlayInfoManager.getInstence(getSherlockActivity())
                        .getPlayList();
                    if (playModels != null && !playModels.isEmpty()) {
                        hintText.setVisibility(View.GONE);
                        playList.setVisibility(View.VISIBLE);
                        adapter.setList(playModels);
                    }
                    else {
                        hintText.setVisibility(View.VISIBLE);
                        playList.setVisibility(View.GONE);
                    }
                }
            }
        }
    };
    
    /**
     * Message obj holds the PlayModel to play, and arg1 is 1 when it should also be saved into the
     * playlist. Work runs on a new thread: UI changes are posted back with runOnUiThread in order,
     * so the reset runnable below runs before any playMusic(String) runnable posted later by the
     * same thread.
     */
    private final Handler playMusicHandler = new Handler() {
        public void handleMessage(final Message msg) {
            final PlayModel playModel = msg.obj instanceof PlayModel ? (PlayModel) msg.obj
                : null;
            new Thread() {
                public void run() {
                     final Activity activity = getSherlockActivity();
                    // A null model or a detached fragment makes the thread exit without doing
                    // anything.
                    if (playModel != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // A null status with force refresh shows the preparing animation
                                // on both play buttons (see setPlayStatus).
                                setPlayStatus(null, true);
                                // 停止当前音乐的播放
                                sendPlayMusicStateChangeBroadcase(ImusicApplication
                                    .getInstence().getPlayModel(), 3);
                                ImusicApplication.getInstence().stopPlayMusic(false);
                                // Clears the once-per-track auto purchase flag so the new track
                                // can trigger its own purchase.
                                isAutoPurchaseCRBT = false;
                                // 通知新歌曲即将播放
                                sendPlayMusicStateChangeBroadcase(playModel, 4);
                                // 清空图片
                        		ImusicApplication.getInstence().setMusicPic(null, 0);
                        		// 清空歌词
                        		ImusicApplication.getInstence().setLyricString("");
                                txtCurrentTime.setText("00:00");
                                txtMusicTime.setText("00:00");
                                sbPlayer.setProgress(0);
                                sbPlayer.setSecondaryProgress(0);
                                sbPlayer.setEnabled(false);
                                // 先设置缺省值
                                txtMusicName.setText(playModel.musicName);
                                txtSongerName.setText(getNextMusicName());
                                txtSongerName.setVisibility(View.VISIBLE);
                                // 同步当前播放歌曲信息
                                ImusicApplication.getInstence().setPlayModel(playModel);
                                
                            }
                        });
                        // arg1 is 1 only when playMusic(PlayModel) was called with savePlaylist
                        // true (the public single-track playMusic), so the track is also written
                        // to the stored list.
                        if (msg.arg1 != 0) {
                            savePlayModelList(Arrays.asList(playModel));
                        }
                        // 如果是本地歌曲直接播放
                        if (playModel.musicType == 1) {
                            playModel.playInfoUrl = "null";// 标识不要再次获取该歌曲信息.
                            // 播放
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    playMusic(playModel.musicUrl);
                                    getLocalMusicInfo(playModel);
                                }
                            });
                            // 如果是网络歌曲看是否已有播放地址,如果已有直接播放
                        }
                        else if (playModel.musicType == 0) {
							// 没有网络时不能播放在线歌曲
							if (!NetworkUtil.isNetworkConnectivity(getSherlockActivity())) {
								getSherlockActivity().runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getSherlockActivity(), R.string.net_fail_to_play_online_song, Toast.LENGTH_SHORT).show();
										isGetMusicInfo = false;
										erroCount++;
										setPlayStatus(Status.error, false);
									}
								});
								return;
							}
							// When a URL is already known, playback starts at once. Details are
							// fetched in parallel only if playInfoUrl or flag is still missing,
							// and the result updates the model without restarting playback.
							if (!TextUtils.isEmpty(playModel.musicUrl)) {
								playMusic(playModel.musicUrl);
								if (TextUtils.isEmpty(playModel.playInfoUrl)
										|| TextUtils.isEmpty(playModel.flag)) {
									// 从网络获取歌曲信息
									NetworkManager.getInstance().cmdGetRing(
											activity, playModel.resID,
											playModel.type, new QuietHandler(activity) {
												protected void networkEnd(Object object) {
													if (object instanceof CmdGetRing) {
														CmdGetRing cmdGetRing = (CmdGetRing)object;
														playModel.playInfoUrl = cmdGetRing.response.playInfoUrl;
														playModel.flag = cmdGetRing.response.flag.toJSON(null).toString();
														if(cmdGetRing.response.fullListenPlayTime.intValue()>0){
															// fullListenPlayTime is in seconds and playTime in
															// milliseconds: 30 becomes 30000. A value of 0 or
															// less keeps the existing playTime.
															playModel.playTime = cmdGetRing.response.fullListenPlayTime.intValue() * 1000;
														}
														// 同步当前播放歌曲信息
														ImusicApplication.getInstence().setPlayModel(playModel);
													}
												}
											});
								}
							} else {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										// If another track became current while this thread ran,
										// this one is shown as an error instead of starting a
										// lookup for a track nobody is waiting for.
										if (ImusicApplication.getInstence().isOtherPlayModel(playModel)) {
											setPlayStatus(Status.error, false);
										} else {
											NetworkManager.getInstance().cmdGetRing(
													activity, playModel.resID,
													playModel.type, new QuietHandler(activity) {

														protected void networkEnd(Object object) {
															if (object instanceof CmdGetRing) {
																CmdGetRing cmdGetRing = (CmdGetRing) object;
																// The URL from the response is taken only if none
																// was set meanwhile; that call to playMusic(String)
																// is what actually starts the sound for this branch.
																if(TextUtils.isEmpty(playModel.musicUrl)){
																	playModel.musicUrl = cmdGetRing.response.fullListUrl;
																	playMusic(playModel.musicUrl);
																}
																playModel.musicName = cmdGetRing.response.songer;
																playModel.songerName = cmdGetRing.response.singger;
																playModel.flag = cmdGetRing.response.flag.toJSON(null).toString();
																playModel.goodNum = cmdGetRing.response.dingNum;
																playModel.badNum = cmdGetRing.response.caiNum;
																playModel.limitTime = cmdGetRing.response.limitTime;
																playModel.finishTime = cmdGetRing.response.finishTime;
																playModel.playInfoUrl = cmdGetRing.response.playInfoUrl;
																
																if(cmdGetRing.response.fullListenPlayTime.intValue()>0){
																	playModel.playTime = cmdGetRing.response.fullListenPlayTime.intValue() * 1000;
																}
																
																// 更新该歌曲
																DefaultDAO dao = new DefaultDAO(activity);
																// Persists only the listed columns to the row with
																// this model's id; playInfoUrl and playTime stay in
																// memory only.
																dao.update(
																		playModel,
																		new String[] {
																				"flag",
																				"goodNum",
																				"badNum",
																				"limitTime",
																				"finishTime",
																				"musicName",
																				"songerName" },
																		"id=?", new String[] { String
																				.valueOf(playModel.id) });
																// 同步当前播放歌曲信息
																ImusicApplication.getInstence().setPlayModel(playModel);
																// The title refresh is posted to the UI thread and
																// skipped if the user switched tracks while the
																// request was running.
																activity.runOnUiThread(new Runnable() {
																	public void run() {
												                		// 如果不是当前播放的歌曲，则不需要刷新界面
												                		if (ImusicApplication.getInstence().isOtherPlayModel(playModel)) return;
																		txtMusicName.setText(playModel.musicName);
																		txtSongerName.setText(getNextMusicName());
																	}
																});
															}
														}

														protected void networkError(
																Object object,
																String errorCode,
																String msg) {
															// A failed lookup counts as a playback error. The
															// toast shows the server message or a generic text,
															// and the next track is tried while erroCount is
															// below PLAY_ERROR_RETRY_COUNT.
															erroCount++;
															setPlayStatus(Status.error, true);
															String text = TextUtils.isEmpty(msg) ? getString(R.string.net_conected_fail) : msg;
															Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
															if (erroCount < PLAY_ERROR_RETRY_COUNT)
																playNextMusic(true);
														}
													});
										}
									}
								});
							}
						}
                        // Runs after the branches above have posted or started their work. The
                        // isPlaying flag is first cleared on every other row by id and then set on
                        // this track's row, so the DB marks one playing row per call.
                        playModel.isPlaying = true;
                        DefaultDAO dao = new DefaultDAO(activity);
                        // 去掉所有歌曲的播放标志
                        dao.update(new PlayModel(), new String[] { "isPlaying" }, "id<>?", 
                            new String[] { String.valueOf(playModel.id) });
                        // 将播放标志置为true
                        if (playModel.musicType == 1 && !TextUtils.isEmpty(playModel.musicUrl)) {
                            // A local track is matched by its file path and an online one by resID
                            // plus type; a model with another musicType, or a local one without a
                            // path, gets no row update.
                            dao.insertOrUpdate(playModel, new String[] { "isPlaying" }, "musicUrl=? and musicType=1",
                                new String[] { playModel.musicUrl });
                        }
                        else if (playModel.musicType == 0) {
                            dao.insertOrUpdate(playModel, new String[] { "isPlaying" }, "resID=? and type=? and musicType=0",
                                new String[] { String.valueOf(playModel.resID), String.valueOf(playModel.type) });
                        }
                    }
                }
            }.start();
        }
    };
    
    /**
     * 播放器服务返回的播放状态变化处理
     */
    private final Handler playServiceHandler = new Handler() {
            // Registered with MusicPlayerServiceManager.setHandler after a successful start. what
            // 4 or 5 restarts polling at once for the service's current URL and refreshes the
            // buttons; what 0 forces the error display.
            public void handleMessage(Message msg) {
                if (msg.what == 4 || msg.what == 5) {
                    // 更新UI..
                    startUpdateUIHandler(MusicPlayerServiceManager.getMusicUrl(), 0);
                    setPlayStatus(MusicPlayerServiceManager.getPlayerStatus(), false);
                }
                else if (msg.what == 0) {
                    setPlayStatus(Status.error, true);
                }
            }
        };
    /**
     * 播放器状态刷新通知
     */
    private final Handler playerStatusChangeHandler = new Handler() {
        // Registered in playMusic(String). Every notification re-applies the current playlist
        // visibility without animation. Only what 9 with a playbackCompleted status advances, and
        // it does so unless play mode is 1 (single-track loop) outside radio.
        public void handleMessage(Message message) {
        	showPlayList(isShowPlayList,false);
        	if(message.what == 9){
        		if (Status.playbackCompleted == MusicPlayerServiceManager.getPlayerStatus()) {
        			// 非单曲循环模式或正在播放广播时，切换下一首
        			if(PlayInfoManager.getInstence(getSherlockActivity()).getPlayMode() != 1 || isRadio){
        				System.out.println("===>>>playCompleted...");
                		// txtCurrentTime is null before createView has run, so the view resets are
                		// skipped then.
                		if (txtCurrentTime != null) {
                			txtCurrentTime.setText("00:00");
                			txtMusicTime.setText("00:00");
                			sbPlayer.setProgress(0);
                			sbPlayer.setSecondaryProgress(0);
                			sbPlayer.setEnabled(false);
                		}
                		ImusicApplication.getInstence().stopPlayMusic(false);
                        playNextMusic(true);
                	}
        		}
        	}
		}
    };
    
    /**
     * The polling loop. Each message carries the URL that was current when polling started, so a
     * tick left over from an earlier track can recognise itself and stop. isSetImageAndLrc makes
     * the title and lyrics apply once per started track; it is cleared on completion and stop.
     */
    private final Handler updateUIHandler = new Handler() {
    	private boolean isSetImageAndLrc = false;
        public void handleMessage(Message msg) {
        	// 消息中带的是发起刷新时的歌曲地址
        	String currentMusicUrl = msg.obj instanceof String?(String) msg.obj:"";
        	final PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
        	// 不是当前正在播放的歌曲时，停止刷新
        	if(playModel == null || Arrays.asList(2, 3).contains(playModel.musicType)
        		|| !currentMusicUrl.equals(MusicPlayerServiceManager.getMusicUrl()) 
        		|| (!TextUtils.isEmpty(playModel.musicUrl) && !playModel.musicUrl.equals(MusicPlayerServiceManager.getMusicUrl()))) {
        		setPlayStatus(Status.stopped, true);
        		if (isShowPlayerUI) {
        			txtCurrentTime.setText("00:00");
        			txtMusicTime.setText("00:00");
        			sbPlayer.setProgress(0);
        			sbPlayer.setSecondaryProgress(0);
        			sbPlayer.setEnabled(false);
        		}
        		stopUpdateUIHandler();
        		return;
        	}
    		Status playStatus = MusicPlayerServiceManager.getPlayerStatus();
    		setPlayStatus(playStatus, false);
    		// Returning here skips the reschedule at the end, so polling ends while the activity
    		// is gone or finishing.
    		if (getSherlockActivity() == null || getSherlockActivity().isFinishing()) {
    			return;
    		}
    		
			if (playStatus == Status.started) {
				// Reaching started clears the failure count, so the retry limit applies only to
				// consecutive failures.
				erroCount = 0;
				// 单曲循环模式且不是广播时循环播放
				MusicPlayerServiceManager.setLooping(PlayInfoManager.getInstence(getSherlockActivity()).getPlayMode() == 1 && !MainPlayer.isRadio);
				if(!isSetImageAndLrc){
					isSetImageAndLrc = true;
					// 开始播放后设置一次歌名和歌词
					txtMusicName.setText(playModel.musicName);
					txtSongerName.setText(getNextMusicName());
					if (playModel.lrc instanceof String) {
						ImusicApplication.getInstence().setLyricString((String)playModel.lrc);
					} else if(playModel.lrc instanceof File) {
						ImusicApplication.getInstence().setLyricFile((File)playModel.lrc);
					}
				}
				
				int duration = 0;
				int currentPos = MusicPlayerServiceManager.getCurrentPostion();
				if(isShowPlayerUI){
					currentPos = MusicPlayerServiceManager.getCurrentPostion();
					// 如果是需要取播放模型的长度, 并且没有缓冲完毕，就取模型的播放时间为总时间。
					if (isNeedUseOnlineTime(playModel) && MusicPlayerServiceManager.getBuffer() < 100) {
						duration = playModel.playTime;
					} else {
						duration = MusicPlayerServiceManager.getDuration();
					}
					
					// Pauses when the play position, as a percentage, has reached the buffered
					// percentage. For example, position 120000 of 200000 ms is 60, and with a
					// buffer of 55 the player pauses until more data arrives.
					if (duration > 0 && (currentPos * 100 / duration) >= MusicPlayerServiceManager.getBuffer()
						&& MusicPlayerServiceManager.getBuffer() < 100) {
						// 进行了拖动播放，并且尚未缓冲到新的进度，先暂停
						MusicPlayerServiceManager.pause();
					}
					
					// Fallback for the total length: a positive service duration also sets the
					// seek bar maximum, then the model's playTime sets only the label, and
					// otherwise the bar's existing maximum is used.
					if (duration > 0) {
						txtMusicTime.setText(MusicPlayer.musicTimeFormat(duration));
						sbPlayer.setMax(duration);
					} else if (playModel.playTime > 0) {
						duration = playModel.playTime;
						txtMusicTime.setText(MusicPlayer
								.musicTimeFormat(duration));
					} else {
						duration = sbPlayer.getMax();
					}

					// A negative position keeps the bar's last progress, which is then used for
					// the checks below.
					if (currentPos >= 0) {
						txtCurrentTime.setText(MusicPlayer
								.musicTimeFormat(currentPos));
						sbPlayer.setProgress(currentPos);
					} else {
						currentPos = sbPlayer.getProgress();
					}
					sbPlayer.setEnabled(true);
				}
				// 在线音乐特殊处理
				if(playModel.musicType == 0){
					// 播放完整或播放到结束时间时，通知服务器播放成功
					if (!playModel.isSendPlaySuccessMsg && ((playModel.finishTime <= 0 && currentPos >= duration) 
						|| (playModel.finishTime > 0 && currentPos >= playModel.finishTime * 1000))) {
						// The model is pushed back to the application right away so the next tick
						// reads the flag already set.
						playModel.isSendPlaySuccessMsg = true;
						// 同步当前播放歌曲信息
						ImusicApplication.getInstence().setPlayModel(playModel);
						CmdResPlayNotify cmdResPlayNotify = new CmdResPlayNotify();
						cmdResPlayNotify.request.resId = playModel.resID;
						cmdResPlayNotify.request.resType = playModel.type;
						NetworkManager.getInstance().connector(getSherlockActivity(), cmdResPlayNotify, null);
					}
					// 如果设置有限播时间，播放到限定时间时暂停播放
					if (playModel.limitTime > 0
							&& playModel.limitTime * 1000 <= currentPos) {
						MusicPlayerServiceManager.pause();
						Toast.makeText(
								getSherlockActivity(),
								String.format(
										getStrings(R.string.max_second),
										playModel.limitTime), Toast.LENGTH_SHORT)
								.show();
						sendPlayMusicStateChangeBroadcase(playModel, 2);
					}
					
					// 判断是否进行自动预约彩铃
					if (isAutoPurchaseCRBT(playModel)) {
						isAutoPurchaseCRBT = true;
						ServiceManager.getInstance().purchaseCRBTAuto(getSherlockActivity(), playModel, false, Integer.parseInt(NetConfig.getStringConfig("hideColorRing", "0")));
					}
				}
				
				// Buffer is a percentage mapped onto the bar's range: a buffer of 40 with a
				// maximum of 180000 gives 72000.
				sbPlayer.setSecondaryProgress(MusicPlayerServiceManager
						.getBuffer()
						* sbPlayer.getMax() / 100);
				ImusicApplication.getInstence().setMusicCurrentTime(currentPos);
				
			} else if (playStatus == Status.playbackCompleted) {
				// 非单曲循环模式或正在播放广播时，切换下一首
    			if(PlayInfoManager.getInstence(getSherlockActivity()).getPlayMode() != 1 || isRadio){
					System.out.println("===>>>playCompleted...");
					isSetImageAndLrc = false;
					if (isShowPlayerUI) {
						txtCurrentTime.setText("00:00");
						txtMusicTime.setText("00:00");
						sbPlayer.setProgress(0);
						sbPlayer.setSecondaryProgress(0);
						sbPlayer.setEnabled(false);
					}
					ImusicApplication.getInstence().stopPlayMusic(false);
					playNextMusic(true);
				}
			} else if (playStatus == Status.stopped || playStatus == Status.idle
					|| playStatus == Status.end) {
				// 已停止，重置界面
				ImusicApplication.getInstence().stopPlayMusic(true);
				isSetImageAndLrc = false;
				if (isShowPlayerUI) {
					sbPlayer.setProgress(0);
					sbPlayer.setSecondaryProgress(0);
					sbPlayer.setEnabled(false);
					txtCurrentTime.setText("00:00");
					txtMusicTime.setText("00:00");
				}
				ImusicApplication.getInstence().setLyricFile(null);
				// 清空图片
				ImusicApplication.getInstence().setMusicPic(null, 0);
			} else if (playStatus == Status.error) {// 播放出现异常
				System.out.println("===>>>playError<<<...");
				ImusicApplication.getInstence().stopPlayMusic(true);
				boolean isRunningMain = false;
				// Checks up to 100 running tasks. If any task's top activity is EmptyActivity, the
				// error is left without a toast or an automatic skip.
				ActivityManager activityManager = (ActivityManager)getSherlockActivity().getSystemService(Context.ACTIVITY_SERVICE);
				// 会返回当前所有正在运行的taskList
				List<ActivityManager.RunningTaskInfo>  taskList = activityManager.getRunningTasks(100);
				for (ActivityManager.RunningTaskInfo taskInfo : taskList) {
					
					if (EmptyActivity.class.getName().equals(taskInfo.topActivity.getClassName())) {
						isRunningMain = true;
						break;
					}
				}
				if (!isRunningMain) {
					Toast.makeText(getSherlockActivity(), R.string.play_fail_try , Toast.LENGTH_SHORT).show();
					erroCount++;
					if(erroCount < PLAY_ERROR_RETRY_COUNT)
						playNextMusic(true);
				}
			}
			
			// The pending tick is removed and then re-posted, so one tick at most is queued.
			// States other than end, error, stopped and idle (started, paused, preparing and so
			// on) keep polling every 500 ms.
			stopUpdateUIHandler();
			if (!Arrays.asList(Status.end, Status.error, Status.stopped, Status.idle).contains(playStatus)) {
				startUpdateUIHandler(currentMusicUrl, UPDATE_UI_TIME);
			}
        }
    };
    
    /**
     * Reacts to key-up events only, and only while the "headphone" preference (default true) is
     * on. Next and previous map to playNextMusic. Play/pause and hook toggle between started and
     * paused, and from other states they replay the current model.
     */
    private final HeadsetUtil.IHeadsetMediaButton headsetMediaButtonListener = new HeadsetUtil.IHeadsetMediaButton() {
		public void mediaButtonClick(KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				Status playStatus = MusicPlayerServiceManager.getPlayerStatus();
				if (PreferenceManager.getDefaultSharedPreferences(getSherlockActivity())
						.getBoolean("headphone", true)) {
					switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						playNextMusic(true);
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						playNextMusic(false);
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_HEADSETHOOK: // 点击耳机上的按钮
						if (playStatus == Status.started) {
							MusicPlayerServiceManager.pause();
						} else if (playStatus == Status.paused) {
							MusicPlayerServiceManager.rePlay();
						} else {
							// 如果是停止状态
							if (!Arrays.asList(Status.started, Status.preparing, Status.prepared).contains(playStatus)) {
								PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
								if (playModel != null) {
									playMusic(playModel, false, isRadio);
								}
							}
						}
						break;
					// Unlike play/pause, this key does not pause a started track; it only resumes
					// or restarts.
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						if (playStatus == Status.paused) {
							MusicPlayerServiceManager.rePlay();
						} else {
							// 如果是停止状态
							if (!Arrays.asList(Status.started, Status.preparing, Status.prepared).contains(playStatus)) {
								PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
								if (playModel != null) {
									playMusic(playModel, false, isRadio);
								}
							}
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						MusicPlayerServiceManager.pause();
						break;
					}
				}
			}
		}
    };
    
    /**
     * On unplug a started track is paused if the "headphonePause" preference (default true) is
     * set, and media-button listening is dropped; plugging in registers it again.
     */
    private final HeadsetUtil.IHeadsetState headsetStateListener = new HeadsetUtil.IHeadsetState() {
		public void headsetPull(String deviceName, boolean hasMicroPhone) {
			// 拔出耳机时，按设置暂停播放
			if (MusicPlayerServiceManager.getPlayerStatus() == Status.started) {
				if (PreferenceManager.getDefaultSharedPreferences(getSherlockActivity())
						.getBoolean("headphonePause", true)) {
					MusicPlayerServiceManager.pause();
					sendPlayMusicStateChangeBroadcase(
							ImusicApplication.getInstence().getPlayModel(), 2);
				}
			}
			HeadsetUtil.unregistHeadsetMediaButtonClickListener(getSherlockActivity(),
					headsetMediaButtonListener);
		}

		public void headsetPlug(String deviceName, boolean hasMicroPhone) {
			HeadsetUtil.registHeadsetMediaButtonClickListener(getSherlockActivity(),
					headsetMediaButtonListener);
		}
	};
	/**SD卡是否已被移除*/
	private boolean isSDCardRemoved = false;
	/**
	 * On removal or sharing of the card a local track stops, because its file is gone, and
	 * anything else pauses. isSDCardRemoved lets playMusic(String) show the card-removed hint when
	 * local files go missing; a mounted event clears it.
	 */
	private SDCardMonitor.OnStateChangeListener onSDcardStateChangeListener = new SDCardMonitor.OnStateChangeListener() {
		public void onStateChange(Context context, Intent intent) {
			if (intent.getAction() != null) {
				try {
					if ("android.intent.action.MEDIA_BAD_REMOVAL".equals(intent.getAction())
							|| "android.intent.action.MEDIA_REMOVED".equals(intent.getAction())
							|| "android.intent.action.MEDIA_SHARED".equals(intent.getAction())) {
						isSDCardRemoved = true;
						PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
						//如果是本地歌曲
						if(playModel!=null && playModel.musicType == 1){
							AppUtils.showToast(getSherlockActivity(), getStrings(R.string.sd_removed_play_online_song));
							//本地歌曲已无法读取，直接停止播放
							MusicPlayerServiceManager.stop();
						}else{
							//取出SD卡了
							MusicPlayerServiceManager.pause();
						}
				    }else if("android.intent.action.MEDIA_MOUNTED".equals(intent.getAction())){
				    	isSDCardRemoved = false;
				    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * 歌曲发生变化的地方listener，比如歌词图片的获取完成，就可以更该manplayer中的图片显示
	 * ，当有很多界面需要发生变化，显示新的歌词或图片时就可以添加到listenerList中即可
	 * 
	 */
	private final ImusicApplication.PlayModelChangeListener playModelChangeListener = new ImusicApplication.PlayModelChangeListener() {
		// Called by the application whenever the current model changes. A null model empties the
		// title. The second line shows the next-song text, but it is visible only when the model
		// has a singer name.
		public void playModelChange(PlayModel playModel) {
			String musicName = playModel == null?"":playModel.musicName; 
			String songerName = playModel == null?"":playModel.songerName; 
			if (txtMusicName != null) {
				txtMusicName.setText(musicName);
			}
			if (txtSongerName != null) {
				txtSongerName.setText(getNextMusicName());
				if (!TextUtils.isEmpty(songerName))
					txtSongerName.setVisibility(View.VISIBLE);
				else
					txtSongerName.setVisibility(View.GONE);
			}
		}
	}; 
	
	@Override
	public View createView() {
	    isShowPlayerUI = !getResources().getBoolean(R.bool.iscrbtcool);
		contentView = SkinManager.getInstance().layoutInflate(getSherlockActivity(), R.layout.player_main);
		// Consumes every touch on the content area so touches do not pass through to the views
		// underneath.
		contentView.findViewById(R.id.content).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
        LinearLayout llPlayView = (LinearLayout) contentView.findViewById(R.id.llPlayView) ;
        llPlayView.removeAllViews() ;
        PlayerViewMain view = new PlayerViewMain();
		llPlayView.addView(view.createView(this));
		this.createViewIntoFragment = view;
		initSlidingDrawer(contentView);
		// initSlidingDrawer already looks up and fills the title views; the lookups below assign
		// the same views again for the fields that are still unset.
		initMiniPlay(contentView);
		txtMusicName =  (TextView) contentView.findViewById(R.id.txtMusicName);
		txtSongerName = (TextView) contentView.findViewById(R.id.txtSongerName) ;
		txtCurrentTime = (TextView) contentView.findViewById(R.id.txtCurrentTime) ;
		txtMusicTime = (TextView) contentView.findViewById(R.id.txtMusicTime) ;
		initSeekBar(contentView);
		initPlayControlBtn(contentView);
		initPlayList(contentView);
		// notifyForDescendants is false, so playModelObserver fires for changes to this exact
		// PlayModel URI.
		getSherlockActivity().getContentResolver().registerContentObserver(DefaultDAO.getContentPresolverUri(getSherlockActivity(), PlayModel.class), false, playModelObserver);
		ImusicApplication.getInstence().playModelChangeListenerList.add(playModelChangeListener);
		notification = contentView.findViewById(R.id.notification);
		// 耳机插拔监听
		HeadsetUtil.registHeadsetStateListener(getSherlockActivity(), headsetStateListener);
		// 耳机上的媒体键监测
		HeadsetUtil.registHeadsetMediaButtonClickListener(getSherlockActivity(), headsetMediaButtonListener);
		// add SD卡插拔监听
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
		intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
		intentFilter.addAction("android.intent.action.MEDIA_SHARED");
		intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
		intentFilter.addAction("android.intent.action.MEDIA_EJECT");
		sdCardMonitor = new SDCardMonitor();
		sdCardMonitor.registSDCardMonitor(getSherlockActivity(), intentFilter, onSDcardStateChangeListener);
		return contentView;
   }

   private ImageView imgMusic;
   private View miniPlayer;
   
   private TextView txtMusicName,txtSongerName,txtCurrentTime,txtMusicTime;
   private View notification;//消息提示的view对象
   
   private SeekBar sbPlayer;
   private List<PlayModel> playModels;
   private ListView playList;
   private SlidingDrawer slidingDrawer;
   /**播放列表的适配器*/
   private PlayListAdapter adapter;
   private ImageButton btnVisible;
   private View hintText;
   
   /**
    * 创建并初始化滑动抽屉
    * @param contentView
    */
   private void initSlidingDrawer(View contentView){
	   	slidingDrawer = (SlidingDrawer) contentView.findViewById(R.id.slidingDrawer);
	   	slidingDrawer.addExceptionId(R.id.playlistTitle);
	   	imgMusic = (ImageView) contentView.findViewById(R.id.imgMusic);
		miniPlayer = contentView.findViewById(R.id.miniPlayer);
		imgMusic.setBackgroundColor(Color.WHITE);
		ImusicApplication.getInstence().addMusicPicView(imgMusic);
		// 音乐信息
		txtMusicName = (TextView) contentView.findViewById(R.id.txtMusicName);
		txtSongerName = (TextView) contentView.findViewById(R.id.txtSongerName);
		// 当进入时一定在播放列表中
		PlayModel playModel = PlayInfoManager.getInstence(getSherlockActivity()).getCurrentPlayInfo(isRadio);
		if (playModel != null) {
		    if(ImusicApplication.getInstence().isOtherPlayModel(playModel)) ImusicApplication.getInstence().setPlayModel(playModel);
		    txtMusicName.setText(playModel.musicName);
			txtSongerName.setText(getNextMusicName());
			txtSongerName.setVisibility(View.VISIBLE);
			txtMusicName.setVisibility(View.VISIBLE);
	    	// 获取本地歌曲信息
			if(playModel.musicType == 1){
				getLocalMusicInfo(playModel);
			}
    	}else{
    		// With nothing to play, the title shows the no-music text centred and the singer line
    		// is hidden.
    		txtMusicName.setText(ResManager.getInstance(getSherlockActivity()).getString(R.string.miniplay_title_nomusic));
    		txtMusicName.setGravity(Gravity.CENTER_VERTICAL);
    		txtSongerName.setVisibility(View.GONE);
    	}
		
		// On opening, the fragment below is stopped and the thumbnail is detached from picture
		// updates and shows the list icon. The action bar is hidden, with its previous state
		// remembered in application.actionBarIsShowing. Polling restarts for the current URL, and
		// the mode and list buttons are hidden in radio mode.
		slidingDrawer.setOnDrawerOpenListener(new android.widget.SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				sendOtherFragmentEvent(true);
				ResManager.getInstance(getSherlockActivity());
				imgMusic.setImageDrawable(null);
				SkinManager.getInstance().setStyle(imgMusic, "PLAY_LIST_ICON");
				ImusicApplication.getInstence().removeMusicPicView(imgMusic);
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				if (actionBar.isShowing()) {
					ImusicApplication application = ImusicApplication.getInstence();
					application.actionBarIsShowing = true;
					actionBar.hide();
				}
				// 刷新播放状态的显示
				setPlayStatus(MusicPlayerServiceManager.getPlayerStatus(), true);
				SkinManager.getInstance().setStyle(miniPlayer, "ACTIVITY_TITLE");
				SkinManager.getInstance().setStyle(txtMusicName, "PLAYER_MINI_MUSIC_NAME");
				SkinManager.getInstance().setStyle(txtSongerName, "PLAYER_MINI_SINGER_NAME");
				if (txtMusicName != null) {
					txtMusicName.setSelected(true);// 设置跑马灯
					txtMusicName.setClickable(false);
				}
				if (txtSongerName != null) {
					txtSongerName.setSelected(true);// 设置跑马灯
					txtSongerName.setClickable(false);
				}
				MessageHint.addMsgView(notification, 1);
				PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
				if (playModel != null) {
					startUpdateUIHandler(playModel.musicUrl, UPDATE_UI_TIME);
				}
				showPlayList(false,false);
				if (btnPlayList != null) {
					btnPlayList.setVisibility(isRadio?View.INVISIBLE:View.VISIBLE);
				}
				
				if (btnPlayMode != null) {
					btnPlayMode.setVisibility(isRadio?View.INVISIBLE:View.VISIBLE);
				}
			}
		});
		// Reverses the open handler: resumes the fragment below, reattaches the thumbnail and
		// restores the action bar only if the open handler hid it.
		slidingDrawer.setOnDrawerCloseListener(new android.widget.SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				sendOtherFragmentEvent(false);
				ImusicApplication application = (ImusicApplication) getSherlockActivity().getApplication();
				imgMusic.setBackgroundColor(Color.WHITE);
				application.addMusicPicView(imgMusic);
				// The index -1 re-applies the stored picture so the reattached thumbnail shows it
				// at once.
				application.setMusicPic(application.getMusicPic(), -1);
				
				if (application.actionBarIsShowing) {
					ActionBar actionBar = getSherlockActivity().getSupportActionBar();
					actionBar.show();
					application.actionBarIsShowing = false;
				}
				setPlayStatus(MusicPlayerServiceManager.getPlayerStatus() ,true);
				SkinManager.getInstance().setStyle(miniPlayer, "PLAYER_MINI_BAR");
				SkinManager.getInstance().setStyle(txtMusicName, "PLAYER_MINI_MUSIC_NAME");
				SkinManager.getInstance().setStyle(txtSongerName, "PLAYER_MINI_SINGER_NAME");
				
				if (txtMusicName != null) {
					txtMusicName.setSelected(false);// 设置跑马灯
				}
				if (txtSongerName != null) {
					txtSongerName.setSelected(false);// 设置跑马灯
				}
				// 查看是否有正在播放的歌曲
				PlayModel playModel = application.getPlayModel();
				if(playModel!=null){
					txtMusicName.setText(playModel.musicName);
					txtSongerName.setText(getNextMusicName());
					txtSongerName.setVisibility(View.VISIBLE);
					txtMusicName.setVisibility(View.VISIBLE);
				}else{
					txtMusicName.setText(ResManager.getInstance(getSherlockActivity()).getString(R.string.miniplay_title_nomusic));
		    		txtMusicName.setGravity(Gravity.CENTER_VERTICAL);
		    		txtSongerName.setVisibility(View.GONE);
				}
				MessageHint.removeView(1);
				showPlayList(false,false);
				
				if(ImusicApplication.getInstence().getPlayModel() == null){
					txtMusicName.setText(ResManager.getInstance(getSherlockActivity()).getString(R.string.miniplay_title_nomusic));
		    		txtMusicName.setGravity(Gravity.CENTER_VERTICAL);
		    		txtSongerName.setVisibility(View.GONE);
				}
			}
		});
		// Shared by the thumbnail, both title lines and the mini bar. In the full-player build it
		// toggles the drawer when a track exists or the drawer is open, but not while the playlist
		// title bar is showing; with no track it shows an alert. In the other build it opens
		// PlaylistFragment or finishes the activity already showing it.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (isShowPlayerUI) {
					if (!slidingDrawer.isOpened() || contentView.findViewById(R.id.playlistTitle).getVisibility() != View.VISIBLE) {
						if (ImusicApplication.getInstence().getPlayModel() != null || slidingDrawer.isOpened()) {
							if (contentView.findViewById(R.id.playlistTitle).getVisibility() != View.VISIBLE) {
								slidingDrawer.animateToggle();
							}
						} else {
							DialogManager.showAlertDialog(getSherlockActivity(), getStrings(R.string.prompt),getStrings(R.string.select_song_first), getStrings(R.string.sure), null, null, null);
						}
					}
				} else {
					if (getSherlockActivity().getSupportFragmentManager().findFragmentById(R.id.fmMiniOther) instanceof PlaylistFragment) {
						getActivity().finish();
					} else {
						MainActivity.show(getActivity(), PlaylistFragment.class.getName(), null);
					}
				}
			}
		};
	    imgMusic.setOnClickListener(onClickListener);
	    txtMusicName.setOnClickListener(onClickListener);
	    txtSongerName.setOnClickListener(onClickListener);
	    contentView.findViewById(R.id.miniPlayer).setOnClickListener(onClickListener);
   }
   
   
   /**
    * 初始化迷你播放器的按制控件：播放与暂停、关闭等
    * @param contentView
    */
   private void initMiniPlay(View contentView){
	    imgPlayOrClose = (ImageView)contentView.findViewById(R.id.imgPlayOrClose);
	    // Does nothing during a phone call. When the drawer is open this button closes it;
	    // otherwise it toggles pause and resume, or restarts the current model from other states.
	    imgPlayOrClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(AppUtils.isCalling(getSherlockActivity())){
        			AppUtils.showToast(getSherlockActivity(), getStrings(R.string.no_play_when_phone_busy));
        			return;
        		}
				if (slidingDrawer.isOpened()) {
					slidingDrawer.close();
				} else {
					// 正在显示加载动画时不响应
					if("android.graphics.drawable.AnimationDrawable".equals(imgPlayOrClose.getBackground().getClass().getName())){
						return;
					}
					// 没有正在播放的歌曲就提示
					if (ImusicApplication.getInstence().getPlayModel()==null) {
						DialogManager.showAlertDialog(getSherlockActivity(), getStrings(R.string.prompt), getStrings(R.string.select_song_first), getStrings(R.string.sure), null, null, null);
					} else {
						Status playerStatus = MusicPlayerServiceManager.getPlayerStatus();
						setPlayStatus(playerStatus, false);
						if (playerStatus == Status.started) {
							MusicPlayerServiceManager.pause();
						} else if (playerStatus == Status.paused) {
							MusicPlayerServiceManager.rePlay();
						} else {
							// 停止状态下，重新播放当前歌曲
							PlayModel pModel = ImusicApplication.getInstence().getPlayModel();
							if (pModel != null) {
								// Radio tracks go through the three-argument overload so radio
								// mode and its hidden buttons stay unchanged; the one-argument
								// overload would switch radio mode off and save the track to the
								// playlist.
								if(isRadio){
									playMusic(pModel, false, isRadio);
								}else{
									playMusic(pModel);
								}
							}
						}
					}
				}
			}
		});
   }
   private View contentView;
   /**
    * 是否显示完整的播放器界面
    */
   private boolean isShowPlayerUI;
   
   /**
    * 初始化播放控制按钮：上下曲，播放，播放列表，播放模式
    */
   private void initPlayControlBtn(final View contentView){
	    btnPlayOrPause = (ImageView) contentView.findViewById(R.id.btnPlayOrPause);
	    // Does nothing during a call. A manual press clears the failure count, and the press is
	    // ignored while the button image is a BitmapDrawable.
	    btnPlayOrPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (AppUtils.isCalling(getSherlockActivity())) {
					AppUtils.showToast(getSherlockActivity(), getStrings(R.string.no_play_when_phone_busy));
					return;
				}
				erroCount = 0;
				if (((ImageView) v).getDrawable() instanceof BitmapDrawable) {
				    return;
				}
				Status playerStatus = MusicPlayerServiceManager.getPlayerStatus();
				PlayModel pModel = ImusicApplication.getInstence().getPlayModel();
				if (pModel == null) {
					Toast.makeText(getSherlockActivity(), getStrings(R.string.select_song), Toast.LENGTH_SHORT).show();
					return;
				}
				if (playerStatus == Status.paused) {// 暂停中，点击继续播放
					// 如果是音乐时间已超过限定试听时间，就不再继续播放
					if (pModel.musicType == 0
							&& pModel.limitTime > 0
							&& pModel.limitTime * 1000 <= MusicPlayerServiceManager.getCurrentPostion()) {
						MusicPlayerServiceManager.pause();
						Toast.makeText(
								getSherlockActivity(),
								String.format(
										getStrings(R.string.max_second),
										pModel.limitTime), Toast.LENGTH_SHORT)
								.show();
						sendPlayMusicStateChangeBroadcase(pModel, 2);
					} else {
						MusicPlayerServiceManager.rePlay();
						sendPlayMusicStateChangeBroadcase(pModel, 1);
					}
				} else if (playerStatus == Status.started) {// 播放中，点击暂停
					MusicPlayerServiceManager.pause();
					sendPlayMusicStateChangeBroadcase(pModel, 2);
				} else if (playerStatus == Status.preparing) {
					// 如果是正在准备中,就什么也不用作.
				} else {// 停止状态下，重新播放当前歌曲
					// Statuses other than paused, started and preparing restart the current model
					// without saving, keeping the current radio mode.
					playMusic(pModel, false, isRadio);
					sendPlayMusicStateChangeBroadcase(pModel, 1);
				}
			}
		});
	    btnPlayNext = (ImageView) contentView.findViewById(R.id.btnPlayNext);
	    btnPlayNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				erroCount = 0;
				playNextMusic(true);
			}
		});
	    btnPlayPre = (ImageView) contentView.findViewById(R.id.btnPlayPre);
	    btnPlayPre.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				erroCount = 0;
				playNextMusic(false);
			}
		});
	    btnPlayMode = (ImageView) contentView.findViewById(R.id.btnPlayMode);//切换播放模式：顺序播放，单曲循环，随机播放
	    refreshPlayMode();
	    
	    btnPlayMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PlayInfoManager playInfoManager = PlayInfoManager.getInstence(v.getContext());
				int playMode = playInfoManager.getPlayMode();
				// Cycles 0 → 1 → 2 → 0. Mode 1 is the one that turns on service looping, both here
				// and in the polling loop.
				playMode = (playMode + 1) % 3;
				playInfoManager.setPlayMode(playMode);
				refreshPlayMode();
				MusicPlayerServiceManager.setLooping(playInfoManager.getPlayMode() == 1);
				//上一曲，下一曲变化了，重新从之前的播放列表取新的播放。
				PlayInfoManager.getInstence(getActivity()).setHasGetRundom(false);
				//每次切换一下播放模式，要刷新一下界面
				if (txtSongerName != null) {
					txtSongerName.setText(getNextMusicName());
					if (!TextUtils.isEmpty(getNextMusicName()))
						txtSongerName.setVisibility(View.VISIBLE);
					else
						txtSongerName.setVisibility(View.GONE);
				}
				// The toast text is the entry of the playMode string array at the new mode's
				// index, so that array needs one entry per mode.
				AppUtils.showToast(getSherlockActivity(), ResManager.getInstance(getSherlockActivity()).getStringArray(R.array.playMode)[playInfoManager.getPlayMode()]);
			}
		});
   }
   
   private void initPlayList(View contentView){
	   btnPlayList = (ImageView) contentView.findViewById(R.id.btnPlayList);
	   btnPlayList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Chooses the direction from the current visibility of the playlist frame: hidden
				// means show, with the flip animation.
				boolean isShow = MainPlayer.this.contentView.findViewById(R.id.flPlaylist).getVisibility() == View.GONE;
				// 播放列表隐藏时显示，显示时隐藏
				showPlayList(isShow,true);
			}
		});
	   
	   ListView lvPlaylist = (ListView) contentView.findViewById(R.id.playlist);
	   lvPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// playModels is the list last loaded by showPlayList or the observer, so the click
				// position is checked against its size before use.
				if (playModels!=null && playModels.size()>position) {
					playMusic(playModels.get(position), false, isRadio);
				}
			}
		});
	   imgPlaylistEdit = (ImageView) contentView.findViewById(R.id.imgPlaylistEdit);
	   imgPlaylistEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Editing opens only when the loaded list has entries; otherwise a toast explains
				// why.
				if (playModels!=null && !playModels.isEmpty()) {
					PlaylistEdit.show(getSherlockActivity());
				}else{
					Toast.makeText(getSherlockActivity(), R.string.no_song_in_list_no_edit, Toast.LENGTH_SHORT).show();
				}
			}
		});
   }
   
   private void initSeekBar(final View contentView){
	   sbPlayer = (SeekBar) contentView.findViewById(R.id.sbPlayer);
	   sbPlayer.setEnabled(false);
	   sbPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// A seek happens only for local tracks or when the buffered part covers the target.
			// With a buffer of 50 and duration 200000, targets up to 100000 ms seek and 150000 is
			// ignored; the next polling tick then moves the bar back to the real position.
			public void onStopTrackingTouch(SeekBar seekBar) {
				int currentPos = seekBar.getProgress();
				PlayModel playModel = ImusicApplication.getInstence().getPlayModel(); 
				if (playModel != null) {
					// 当模型是本地歌曲，或者缓冲到点播放位置时才可以执行播
					if(playModel.musicType == 1 
						|| (MusicPlayerServiceManager.getBuffer() * MusicPlayerServiceManager.getDuration() / 100) >= currentPos){
						MusicPlayerServiceManager.seekTo(currentPos);
					}
				} else {
				    // With no current model the thumb snaps back to the start.
				    seekBar.setProgress(0);
				}
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
	   });
	   final View llPlayController = contentView.findViewById(R.id.llPlayController);
	   final View parent = contentView;
	   ViewTreeObserver vto =llPlayController .getViewTreeObserver(); 
	   // One-shot pre-draw pass. The controller moves down by half the seek bar height and the
	   // bar's bottom margin pins it to the top of the layout, so the bar sits across the
	   // controller's top edge. Returning false cancels this frame so it is drawn again with the
	   // new layout.
	   vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

		public boolean onPreDraw() {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llPlayController.getLayoutParams();
			layoutParams.topMargin = sbPlayer.getHeight()/2;
			llPlayController.setLayoutParams(layoutParams);
			// 进度条位于控制栏顶部
			layoutParams = (RelativeLayout.LayoutParams) sbPlayer.getLayoutParams();
			layoutParams.bottomMargin = parent.getHeight() - sbPlayer.getHeight() ;
			sbPlayer.setLayoutParams(layoutParams);
			llPlayController.getViewTreeObserver().removeOnPreDrawListener(this);
			return false;
		}
	   });
   }

   
	/**
	 * Stops the current sound and polling, then replaces any still-pending play request with this
	 * one, so after rapid taps only the last one runs. isRadio is assigned after posting; the
	 * handler runs later on the same looper, so it reads the new value.
	 */
	private void playMusic(final PlayModel playModel, final boolean savePlaylist, final boolean isRadio) {
	    isGetMusicInfo = true;
		ImusicApplication.getInstence().setMusicCurrentTime(0);
		ImusicApplication.getInstence().stopPlayMusic(false);
		// 停止UpdateUI
		stopUpdateUIHandler();
		playMusicHandler.removeMessages(0);
		// arg1 becomes 1 when savePlaylist is true; playMusicHandler then writes the track into
		// the stored list.
		Message msg = playMusicHandler.obtainMessage(0, !savePlaylist ? 0 : 1, 0, playModel);
		playMusicHandler.sendMessageDelayed(msg , 0);
		MainPlayer.isRadio = isRadio;
	}
   
	/**
	 * Runs on the UI thread and acts only if the current model still has this exact URL. A
	 * mismatch means another track took over, and it is counted as an error. Empty or "null" URLs,
	 * and local paths that are missing or not files, also count as errors.
	 */
	private void playMusic(final String musicUrl) {
		if (getSherlockActivity()!=null) {
			getSherlockActivity().runOnUiThread(new Runnable() {
				public void run() {
					isGetMusicInfo = false;
					boolean isError = false;
					PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
					if (playModel!=null && playModel.musicUrl!=null && playModel.musicUrl.equals(musicUrl)) {
						if (!TextUtils.isEmpty(musicUrl) && !"null".equalsIgnoreCase(musicUrl)) {
							if(!URLUtil.isNetworkUrl(musicUrl)){
								//本地文件路径
								File musicFile = new File(musicUrl);
								if(!musicFile.exists() || !musicFile.isFile()){
									erroCount++;
									isError = true;
									AppUtils.showToast(getSherlockActivity(), getStrings(R.string.song_is_not_exist));
									// This check uses <= where the other paths use <, so a missing
									// file allows one more automatic skip. Once the skips are used
									// up, a removed SD card with a local track shows the card hint
									// instead.
									if(erroCount<=PLAY_ERROR_RETRY_COUNT) playNextMusic(true);
									else if(isSDCardRemoved && playModel.musicType == 1){
										//SD卡已被移除，提示用户
										AppUtils.showToast(getSherlockActivity(), getStrings(R.string.sd_removed_play_online_song));
									}
									setPlayStatus(Status.error, false);
								}
							}
						
							if(!isError){
								// On a successful start the completion handler, polling and
								// service callback handler are attached; a false return counts as
								// a failure and may skip ahead.
								if (ImusicApplication.getInstence().playMusic(getSherlockActivity(), musicUrl)) {
									MusicPlayerServiceManager.registerPlayerStatusChangeHandler(playerStatusChangeHandler);
									startUpdateUIHandler(musicUrl, 0);
									MusicPlayerServiceManager.setHandler(playServiceHandler);
								} else {
									erroCount++;
									if(erroCount < PLAY_ERROR_RETRY_COUNT){
										Toast.makeText(getSherlockActivity(), getStrings(R.string.play_fail_try), Toast.LENGTH_SHORT).show();
										playNextMusic(true);
									}else{
										Log.debug("play erroCount:" + erroCount);
									}
									setPlayStatus(Status.error, false);
								}
							}
					   } else {
						   Toast.makeText(getSherlockActivity(), R.string.get_song_url_fail, Toast.LENGTH_SHORT).show();
						   erroCount++;
						   if(erroCount < PLAY_ERROR_RETRY_COUNT) playNextMusic(true);
						   setPlayStatus(Status.error, false);
					  }
					} else {
						//当前播放出现异常.这个时候尝试播放下一首
						erroCount++;
						if(erroCount < PLAY_ERROR_RETRY_COUNT){
							playNextMusic(true);
						}
						setPlayStatus(Status.error, false);
					}
				}
			});
		}
	}
	
	//当前广播时才用
	public void playRadio(final int radioId){
		// Enters radio mode, deletes every stored radio row and asks for a fresh batch. On what 1
		// the first returned model is marked playing, saved, then played; what 0 shows a failure
		// toast.
		isRadio = true;
		MainPlayer.radioId = radioId;
		btnPlayMode.setVisibility(View.INVISIBLE);
		btnPlayList.setVisibility(View.INVISIBLE);
		//每一次都把之前的所有广播都删除
		(new DefaultDAO(getSherlockActivity())).delete(PlayModel.class, "isRadio<>0", null);
		PlayInfoManager.getInstence(getSherlockActivity()).getNewRadio(radioId, new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					Toast.makeText(getSherlockActivity(), R.string.get_bc_data_fail, Toast.LENGTH_SHORT).show();
					break;
				case 1:
					List<PlayModel> playModels = msg.obj==null?null:(List<PlayModel>)msg.obj;
					if(playModels==null || playModels.isEmpty()) return;
					playModels.get(0).isPlaying = true;
					savePlayModelList(playModels);
					for(PlayModel model : playModels){
						// The isPlaying loop plays the first model, since only it was flagged.
						if(model.isPlaying) MainPlayer.this.playMusic(model, false, true);
					}
					break;
				}
			}
		});
	}
	
	//当前广播时才用
	public void playRadio(List<PlayModel> playModels, final int radioId){
		// Same as above but with a list the caller already has. The caller's isPlaying flags
		// decide what starts, and an empty list leaves radio mode on with nothing playing.
		isRadio = true;
		MainPlayer.radioId = radioId;
		btnPlayMode.setVisibility(View.INVISIBLE);
		btnPlayList.setVisibility(View.INVISIBLE);
		//每一次都把之前的所有广播都删除
		(new DefaultDAO(getSherlockActivity())).delete(PlayModel.class, "isRadio<>0", null);
		if(playModels==null || playModels.isEmpty()) return;
		savePlayModelList(playModels);
		for(PlayModel model : playModels){
			if(model.isPlaying) this.playMusic(model, false, true);
		}
	}
	
	/**
	 * 播放本地音乐
	 * @param list
	 */
	public void playMusic(List<PlayModel> list) {
		// Leaves radio mode and saves the list. Each model flagged isPlaying is passed to
		// playMusic, and each call replaces the pending request, so if several are flagged the
		// last one plays.
		if (list == null || list.size() <= 0) {
			return;
		}
		isRadio = false;
		btnPlayMode.setVisibility(View.VISIBLE);
		btnPlayList.setVisibility(View.VISIBLE);
		savePlayModelList(list);
		
		for (PlayModel playModel : list) {
			if (playModel.isPlaying) {
				playMusic(playModel, false, false);
			}
		}
	}

	/**
	 * Leaves radio mode and plays one track with savePlaylist true, so playMusicHandler also adds
	 * it to the stored list.
	 */
	public void playMusic(PlayModel playModel) {
		isRadio = false;
		btnPlayMode.setVisibility(View.VISIBLE);
		btnPlayList.setVisibility(View.VISIBLE);
		playMusic(playModel, true, false);
	}

	/**
	 * 抽屉打开时停止底部的其他界面，关闭时恢复
	 */
	private void sendOtherFragmentEvent(boolean isOpened) {
		// Calls onStop and onResume directly on the fragment in the fmMiniOther slot while the
		// drawer covers it.
		Fragment fragment = getSherlockActivity().getSupportFragmentManager().findFragmentById(R.id.fmMiniOther);
		if (fragment != null) {
			if (isOpened) {
				fragment.onStop();
			} else {
				fragment.onResume();
			}
		}
	}

	/**
	 * Broadcasts resId, resType, musicType and a state code. In this file 1 means play or resume,
	 * 2 pause, 3 stop and 4 a new track about to load. A null model sends nothing, and the
	 * playlist adapter refreshes its playing marks.
	 */
	private void sendPlayMusicStateChangeBroadcase(PlayModel playModel,
			int type) {
		if (playModel != null) {
			Intent intent = new Intent("com.zenteza.brctcool.play.statechanged");
			intent.putExtra("resId", playModel.resID);
			intent.putExtra("resType", playModel.type);
			intent.putExtra("state", type);
			intent.putExtra("musicType", playModel.musicType);
			if (getSherlockActivity() != null) {
				getSherlockActivity().sendBroadcast(intent);
			}
			if (adapter != null) {
				adapter.refreshPlayState();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		DroidGapManager.removeDroidGap(this);
	}
	
	@Override
	public void onDestroyView() {
	    // Releases everything createView registered, plus the completion handler attached in
	    // playMusic(String).
	    super.onDestroyView();
	    if (this.createViewIntoFragment != null) {
	        this.createViewIntoFragment.onDestroyView();
	    }
		getSherlockActivity().getContentResolver().unregisterContentObserver(playModelObserver);
		MusicPlayerServiceManager.unregisterPlayerStatusChangeHandler(playerStatusChangeHandler);
		ImusicApplication.getInstence().playModelChangeListenerList.remove(playModelChangeListener);
		// 注销耳机监听
		HeadsetUtil.unregistHeadsetStateListener(getSherlockActivity(), headsetStateListener);
		// 注销耳机媒体键监听
		HeadsetUtil.unregistHeadsetMediaButtonClickListener(getSherlockActivity(), headsetMediaButtonListener);
		// SD卡插拔注销
		if(sdCardMonitor != null) sdCardMonitor.unregistSDCardMonitor(getSherlockActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// An open but empty playlist shows the hint text in place of the list.
		if ((contentView.findViewById(R.id.flPlaylist)).getVisibility() == View.VISIBLE 
			&& PlayInfoManager.getInstence(getSherlockActivity()).getPlayList().size() == 0) {
				(contentView.findViewById(R.id.playlist)).setVisibility(View.INVISIBLE);
				(contentView.findViewById(R.id.hintTextMsg)).setVisibility(View.VISIBLE);
		}
		imgMusic.setImageDrawable(ImusicApplication.getInstence().getMusicNoPicDef());
		PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
		if(playModel == null){
			setPlayStatus(Status.stopped, true);
		}else{
			// Restarts polling at once for the current track's URL; onStop is where it stops.
			startUpdateUIHandler(playModel.musicUrl, 0);
		}
		if(slidingDrawer.isOpened()){
			// When the drawer is already open on resume, the action bar is hidden just before the
			// next draw, and the listener removes itself.
			slidingDrawer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				public boolean onPreDraw() {
					// 抽屉打开时隐藏Action Bar
					getSherlockActivity().getSupportActionBar().hide();
					slidingDrawer.getViewTreeObserver().removeOnPreDrawListener(this);
					return false;
				}
			});
		}
		refreshPlayMode();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		stopUpdateUIHandler();
	}
	
	

	/**
	 * 播放下一首
	 * @param isNext
	 */
	private void playNextMusic(final boolean isNext){
		// The next or previous model comes from PlayInfoManager for the current mode and radio
		// state. When there is none, the user is asked to pick a song.
		PlayModel playModel = PlayInfoManager.getInstence(getSherlockActivity()).getNextPlayInfo(isNext, isRadio);
		if(playModel!=null){
			playMusic(playModel, false, isRadio);
		}else{
			Toast.makeText(getSherlockActivity(), R.string.select_song, Toast.LENGTH_SHORT).show(); 
		}
	}
	
	/**
	 * 停止刷新播放界面
	 */
	private void stopUpdateUIHandler(){
		updateUIHandler.removeMessages(0);
	}
	
	/**
	 * 延时开始刷新播放界面
	 */
	private void startUpdateUIHandler(String currentMusicUrl, int milliseconds){
		// Removing first keeps at most one tick queued, so repeated starts never run parallel
		// polling loops.
		updateUIHandler.removeMessages(0);
		Message msg = updateUIHandler.obtainMessage(0, currentMusicUrl);
		updateUIHandler.sendMessageDelayed(msg, milliseconds);
	}
	
	
	private boolean isShowPlayList = false;
	/**
	 * 是否显示播放列表
	 */
	public void showPlayList(boolean isShowPlayList, boolean isAnim){
		this.isShowPlayList = isShowPlayList;
		if (playList == null) {
			playList = (ListView) contentView.findViewById(R.id.playlist);
			playList.setDivider(null);
			playList.setDividerHeight(0);
		}
		if (btnVisible == null) {
			btnVisible = (ImageButton)contentView.findViewById(R.id.btnVisible);
		}
		// Both click listeners are set again on every call; each set replaces the previous
		// listener.
		btnVisible.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				selectPlayingMusic();
			}
		});
		
		contentView.findViewById(R.id.txtPlaylistTitle).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(slidingDrawer != null){
					slidingDrawer.close();
					showPlayList(false , false);
				}
			}
		});
		
		View llPlaylistTitle = contentView.findViewById(R.id.playlistTitle);
		View imgLogo = llPlaylistTitle.findViewById(R.id.logo);
		SkinManager.getInstance().setStyle(imgLogo, "PLAY_LIST_ICON");
		View flPlaylist = contentView.findViewById(R.id.flPlaylist);
		if (hintText == null) {
			hintText = contentView.findViewById(R.id.hintTextMsg);
		}
		
		View imageAndLyic = contentView.findViewById(R.id.imageAndLyic);
		
		if(isShowPlayList){
			SkinManager.getInstance().setStyle(btnPlayList, "PLAYER_INFO");
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageAndLyic.getWidth(),imageAndLyic.getHeight());
			FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(imageAndLyic.getWidth(),imageAndLyic.getHeight());
			playList.setLayoutParams(layoutParams);
			hintText.setLayoutParams(viewParams);
			flPlaylist.setLayoutParams(viewParams);
			if(isAnim){
				startPlaylistShowAnimation();
			}else{
				imageAndLyic.setVisibility(View.GONE);
				flPlaylist.setVisibility(View.VISIBLE);
			}
			
			playModels = PlayInfoManager.getInstence(getSherlockActivity()).getPlayList();
			if(playModels.size() > 0  ){
				// The adapter and its scroll listener are created the first time the list has
				// entries; later calls only swap in the new list.
				if(adapter == null){
					adapter = new PlayListAdapter(MainPlayer.this,playModels,false);
					playList.setAdapter(adapter);
					playList.setOnScrollListener(new AbsListView.OnScrollListener() {

						public void onScrollStateChanged(AbsListView view, int scrollState) {
							// When scrolling stops, the locate button appears only if no row in
							// the visible range is marked playing. An empty list keeps it hidden.
							if(scrollState == SCROLL_STATE_IDLE){
								// 正在播放的歌曲不可见时显示定位按钮
								boolean visible = false;
								if (playModels != null && !playModels.isEmpty()) {
									for (int i = playList.getFirstVisiblePosition(); i <= playList.getLastVisiblePosition(); i++) {
										if (i < playModels.size() && playModels.get(i).isPlaying) {
											visible = true;
											break;
										}
									}
								}else{
									visible = true;
								}
								btnVisible.setVisibility(visible ? View.GONE : View.VISIBLE);
							}
						}
						
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
						}
					});
				}else{
					adapter.setList(playModels);
				}
				hintText.setVisibility(View.GONE);
				playList.setVisibility(View.VISIBLE);
				// Scrolling waits for the next global layout so the list's child count is known.
				visiblePlayingMusicItewm();
			}else{
				hintText.setVisibility(View.VISIBLE);
				playList.setVisibility(View.GONE);
			}
			llPlaylistTitle.setVisibility(View.VISIBLE);
		}else {
			SkinManager.getInstance().setStyle(btnPlayList, "PLAYER_LIST");
			llPlaylistTitle.setVisibility(View.GONE);
			
			flPlaylist.setVisibility(View.GONE);
			// Visibilities are set before the hide animation; its listener sets them again while
			// the flip runs.
			if(imageAndLyic != null) 
				imageAndLyic.setVisibility(View.VISIBLE);
			if(isAnim){
				startPlaylistHideAnimation();
			}else{
				flPlaylist.setVisibility(View.GONE);
				imageAndLyic.setVisibility(View.VISIBLE);
			}
            //显示界面
			PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
			if(playModel!=null){
				txtMusicName.setText(playModel.musicName);
				txtSongerName.setText(getNextMusicName());
				txtSongerName.setVisibility(View.VISIBLE);
				txtMusicName.setVisibility(View.VISIBLE);
			}else{
			    if (getSherlockActivity() != null) {
    				txtMusicName.setText(ResManager.getInstance(getSherlockActivity()).getString(R.string.miniplay_title_nomusic));
    				txtMusicName.setGravity(Gravity.CENTER_VERTICAL);
			    }
	    		txtSongerName.setVisibility(View.GONE);
			}
			
		}
		
	}
	
	public boolean slidingDrawerIsOpen() {
		return slidingDrawer != null && slidingDrawer.isOpened();
	}
	
	/**
	 * Turns the image/lyrics panel from 0 to -90 degrees around its centre, then brings the
	 * playlist in from 90 to 0. The list button is disabled for the whole 1000 ms so a second tap
	 * cannot start an overlapping flip.
	 */
	private void startPlaylistShowAnimation(){
		final View flPlaylist = contentView.findViewById(R.id.flPlaylist);
		final View imageAndLyic = contentView.findViewById(R.id.imageAndLyic);
		
		final float centerX = imageAndLyic.getWidth() / 2;
        final float centerY = imageAndLyic.getHeight() / 2;
        //在Y轴上旋转，从0度到-90度。
        Rotate3d rotation = new Rotate3d(0, -90, centerX, centerY, 0f, true);
        rotation.setDuration(PLAYLIST_CHANGE_ANIMATION_DURATION);
        imageAndLyic.startAnimation(rotation);
        rotation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				imageAndLyic.setVisibility(View.VISIBLE);
				btnPlayList.setEnabled(false);
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				//播放列表在Y轴上从90度旋转到0度
                imageAndLyic.setVisibility(View.GONE);  
                Rotate3d rotation2 = new Rotate3d(90, 0, centerX, centerY, 0f, true);  
                rotation2.setDuration(PLAYLIST_CHANGE_ANIMATION_DURATION);  
                flPlaylist.startAnimation(rotation2); 
                rotation2.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						flPlaylist.setVisibility(View.VISIBLE);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationEnd(Animation animation) {
						btnPlayList.setEnabled(true);
					}
				});
			}
		});
		
	}
	
	/**
	 * The reverse flip: the playlist turns away first, then the image/lyrics panel turns in, with
	 * the list button disabled until the second half ends.
	 */
	private void startPlaylistHideAnimation(){
		final View flPlaylist = contentView.findViewById(R.id.flPlaylist);
		final View imageAndLyic = contentView.findViewById(R.id.imageAndLyic);
		final float centerX = flPlaylist.getWidth() / 2;
        final float centerY = flPlaylist.getHeight() / 2;

        //播放列表在Y轴上从0度旋转到-90度
        Rotate3d rotation = new Rotate3d(0f, -90f, centerX, centerY, 0f, true);
        rotation.setDuration(PLAYLIST_CHANGE_ANIMATION_DURATION);
        //开始动画（开始旋转）
        flPlaylist.startAnimation(rotation);
        rotation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				flPlaylist.setVisibility(View.VISIBLE);
				imageAndLyic.setVisibility(View.GONE);
				btnPlayList.setEnabled(false);
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				 Rotate3d rotation2 = new Rotate3d(90f, 0f, centerX, centerY, 0f, true);  
	                rotation2.setDuration(PLAYLIST_CHANGE_ANIMATION_DURATION);  
	                imageAndLyic.startAnimation(rotation2); 
                rotation2.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						flPlaylist.setVisibility(View.GONE);
						imageAndLyic.setVisibility(View.VISIBLE);
					}
					
					public void onAnimationRepeat(Animation animation) {
					}
					
					public void onAnimationEnd(Animation animation) {
						btnPlayList.setEnabled(true);
					}
				});
			}
		}); 
	}
	
	 /**
	  * Finds the first row marked playing, or 0, and puts it mid-list: at index 20 with 8 children
	  * shown, the selection is 16. Values below 0 are clamped, and the locate button is hidden
	  * afterwards.
	  */
	 private void selectPlayingMusic(){
		 int firstVisibleItem = 0;
		 for (int i = 0; i < playModels.size(); i++) {
			 if (playModels.get(i).isPlaying) {
				 firstVisibleItem = i;
				 break;
			 }
		 } 
		 // 让正在播放的歌曲显示在列表中间
		 firstVisibleItem = firstVisibleItem - playList.getChildCount() / 2;
		 if (firstVisibleItem < 0) {
			 firstVisibleItem = 0;
		 }
		 playList.setSelection(firstVisibleItem);
		 btnVisible.setVisibility(View.GONE);
	 }
	   
	/**
	 * 按顺序把图片放入LevelListDrawable
	 */
	private LevelListDrawable createLevelListDrawable(List<Drawable> drawables){
		// Drawable i is used for level i alone, so setLevel(2) shows the third drawable; a null
		// list gives an empty drawable.
		LevelListDrawable levelListDrawable = new LevelListDrawable();
		if(drawables != null){
			for (int i=0, size = drawables.size(); i<size; i++) {
				levelListDrawable.addLevel(i, i, drawables.get(i));
			}
		}
        return levelListDrawable;
	}
	
	
	/**
	 * Set when a new play request starts and cleared once playMusic(String) runs or fails;
	 * meanwhile an idle status is shown as loading.
	 */
	private boolean isGetMusicInfo = false;
	//当前播放状态
	private Status playStatus = Status.idle;
	/**
	 * Unless forced, a status equal to the last one returns at once, so the repeated 500 ms ticks
	 * do not re-style the buttons or broadcast again. Null, initialized, end right after a null
	 * status, and idle while track info is loading are all shown as preparing; the real status is
	 * still stored.
	 */
	private void setPlayStatus(Status playStatus, boolean isForceRefresh) {
		Status oldPlayStatus = this.playStatus;
		
		if (playStatus == Status.error) {
			android.util.Log.d("imusic", "playErroCount:" + erroCount);
		}
		
		if(!isForceRefresh 
			&& this.playStatus == playStatus) return;
		
		// 尚未准备好的状态都按准备中显示
		Status showStatus = playStatus;
		if (playStatus == null) {
			showStatus = Status.preparing;
		} else if (this.playStatus == null && playStatus == Status.end) {
			showStatus = Status.preparing;
		} else if(playStatus == Status.initialized) {
			showStatus = Status.preparing;
		} else if(playStatus == Status.idle && ImusicApplication.getInstence().getPlayModel() != null && isGetMusicInfo){
		    showStatus = Status.preparing;
		}
		this.playStatus = playStatus;
		
		// With the drawer open the mini button is styled as close, whatever the status; otherwise
		// it shows loading, pause or play.
		if (slidingDrawer.isOpened()) {
			AnimationUtil.stopAnimation(imgPlayOrClose);
			SkinManager.getInstance().setStyle(imgPlayOrClose, "PLAYER_MINI_OPTION_MINI");
		} else if(showStatus == Status.preparing || oldPlayStatus == null){
			// 设置动画
			SkinManager.getInstance().startAnimation(imgPlayOrClose, "PLAYER_LOADING");
		} else {
			if (showStatus == Status.started) {
				AnimationUtil.stopAnimation(imgPlayOrClose);
				SkinManager.getInstance().setStyle(imgPlayOrClose, "PLAYER_MINI_OPTION_PAUSE");
			} else {
				AnimationUtil.stopAnimation(imgPlayOrClose);
				SkinManager.getInstance().setStyle(imgPlayOrClose, "PLAYER_MINI_OPTION_PLAY");
			} 
		}
		
		// A null previous status forces the loading look once, even when the new status is
		// settled.
		if(showStatus == Status.preparing || oldPlayStatus == null){
			// 设置动画
			SkinManager.getInstance().startAnimation(btnPlayOrPause, "PLAYER_LOADING");
		}else {
			if (showStatus == Status.started) {
				AnimationUtil.stopAnimation(btnPlayOrPause);
				SkinManager.getInstance().setStyle(btnPlayOrPause, "PLAYER_PAUSE");
			} else {
				AnimationUtil.stopAnimation(btnPlayOrPause);
				SkinManager.getInstance().setStyle(btnPlayOrPause, "PLAYER_PLAY");
			} 
		}
		// Only started, paused and stopped produce a broadcast, with codes 1, 2 and 3; other
		// statuses change the buttons only.
		int playType = -1;
		if (playStatus == Status.started) {
			playType = 1;
		} else if (playStatus == Status.paused) {
			playType = 2;
		} else if (playStatus == Status.stopped) {
			playType = 3;
		} 
		if(playType != -1){
			sendPlayMusicStateChangeBroadcase(ImusicApplication.getInstence().getPlayModel(), playType);
		}
	}
	
	@Override
	protected void setSkin() {
		// Re-applies every skin style. Only the views under contentView are guarded against a
		// missing view, so the rest expects createView to have run.
		ResManager instance = ResManager.getInstance(getSherlockActivity());
		if(contentView != null){
			SkinManager.getInstance().setStyle(contentView.findViewById(R.id.content), "MAIN_BG");
			SkinManager.getInstance().setStyle(contentView.findViewById(R.id.llPlayController), "PLAYER_MINI_BAR");
			SkinManager.getInstance().setStyle(contentView.findViewById(R.id.playlistTitle), "ACTIVITY_TITLE");
			SkinManager.getInstance().setStyle(contentView.findViewById(R.id.playlist), "LIST_VIEW");
			if (btnVisible == null) {
				btnVisible = (ImageButton)contentView.findViewById(R.id.btnVisible);
			}
			btnVisible.setBackgroundDrawable(null);
			SkinManager.getInstance().setStyle(btnVisible, "PLAY_LIST_CURRENT_FOCUS");
		}
		SkinManager.getInstance().setStyle(imgPlaylistEdit, "PLAY_LIST_OPTION_EDIT");
		SkinManager.getInstance().setStyle(miniPlayer, "PLAYER_MINI_BAR");
		SkinManager.getInstance().setStyle(txtMusicName, "PLAYER_MINI_MUSIC_NAME");
		SkinManager.getInstance().setStyle(txtSongerName, "PLAYER_MINI_SINGER_NAME");
		//判断是否是展开了
		if(slidingDrawer.isOpened()){
			SkinManager.getInstance().setStyle(miniPlayer, "ACTIVITY_TITLE");
			imgMusic.setBackgroundDrawable(null);
			SkinManager.getInstance().setStyle(imgMusic, "PLAY_LIST_ICON");
		}else{
			SkinManager.getInstance().setStyle(miniPlayer, "PLAYER_MINI_BAR");
			if (ImusicApplication.getInstence().getMusicPic() != null) {
				imgMusic.setBackgroundColor(Color.WHITE);
				imgMusic.setImageDrawable(ImusicApplication.getInstence().getCurrentMusicPic());
			} else {
				imgMusic.setBackgroundDrawable(null);
				SkinManager.getInstance().setStyle(imgMusic, "PLAY_LIST_ICON");
			}
		}
		SkinManager.getInstance().setStyle(btnPlayMode, "PLAYER_MODE_LIST");
		SkinManager.getInstance().setStyle(btnPlayPre, "PLAYER_PREVIOUS");
		SkinManager.getInstance().setStyle(btnPlayNext, "PLAYER_NEXT");
		SkinManager.getInstance().setStyle(btnPlayOrPause, "PLAYER_PLAY");
		SkinManager.getInstance().setStyle(btnPlayList, "PLAYER_LIST");
		SkinManager.getInstance().setStyle(txtCurrentTime, "PLAYER_CURRENT_TIME");
		SkinManager.getInstance().setStyle(txtMusicTime, "PLAYER_MUSIC_TIME");
		Drawable thumb = instance.getDrawable(R.drawable.thumb);
		// The thumb needs bounds from its own size before setThumb, or it would have none.
		thumb.setBounds(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight());
		sbPlayer.setThumb(thumb);
		// setSkin has just given the play button the plain play style, so a forced refresh puts
		// back the style for the real status.
		setPlayStatus(MusicPlayerServiceManager.getPlayerStatus() ,true);
		refreshPlayMode();
	}
	
	private void refreshPlayMode() {
		int playMode = PlayInfoManager.getInstence(getSherlockActivity()).getPlayMode();
	    if (playMode == 0) {
	    	SkinManager.getInstance().setStyle(btnPlayMode, "PLAYER_MODE_LIST");
		} else if (2 == playMode) {
			SkinManager.getInstance().setStyle(btnPlayMode, "PLAYER_MODE_RANDOM");
		} else if (1 == playMode) {
			SkinManager.getInstance().setStyle(btnPlayMode, "PLAYER_MODE_SINGLE");
		}
	}
	/**
	 * Waits for the list's next layout so its child count is known, then centres the playing row
	 * once and removes the listener.
	 */
	private void visiblePlayingMusicItewm(){
		ViewTreeObserver vto = playList.getViewTreeObserver();  
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				selectPlayingMusic();
				playList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	/**获取下一首歌名*/
	private String getNextMusicName(){
		// Returns the next-song prefix plus the name of the track that would play next. Any
		// failure or missing name gives an empty string, leaving the label blank.
		String nextMusicName = "";
		try {
			PlayModel playModel = PlayInfoManager.getInstence(getSherlockActivity()).getNextPlayInfo(true, isRadio);
			if (playModel != null && !TextUtils.isEmpty(playModel.musicName)) {
				nextMusicName = getSherlockActivity().getString(R.string.next_song) + playModel.musicName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nextMusicName;
	}
	
	/** 是否进行自动预约彩铃：非彩铃版本下，在线歌曲播放到配置的比例时自动预约 */
	private boolean isAutoPurchaseCRBT(PlayModel playModel) {
		// Applies only in the non-iscrbtcool build, to online tracks that have not purchased yet
		// and whose model allows it. autoColorRing is a percentage: with 60 and a duration of
		// 200000 ms it fires once position × 100 reaches 60 × 200000, i.e. at 120000 ms. A value
		// of 0 turns it off.
		boolean isAutoPurchaseCRBT = false;
		if (!getResources().getBoolean(R.bool.iscrbtcool) 
			&& (playModel.musicType == 0 && !MainPlayer.isAutoPurchaseCRBT)
			&& playModel.allowPurchaseCRBT()) {
			int autoColorRing = Integer.parseInt(NetConfig.getStringConfig("autoColorRing", "0"));
			if (autoColorRing > 0 && (MusicPlayerServiceManager.getCurrentPostion() * 100) >= (autoColorRing * MusicPlayerServiceManager.getDuration())) {
				isAutoPurchaseCRBT = true;
			}
		}
		return isAutoPurchaseCRBT;
	}
	
	private void getLocalMusicInfo(PlayModel playModel){
		// 获取歌曲信息
		InformationService.Task task = new InformationService.Task();
		// Task type 6 with the model as its argument; the callback applies lyrics, pictures and
		// the returned model only if that track is still current.
		task.taskType = 6;
		task.args = new Object[]{playModel};
		task.callback = new Handler(){
			public void handleMessage(Message msg) {
				PlayModel playModel = null;
				switch (msg.what) {
				case 1:
					if(msg.obj instanceof PlayModel){
						playModel = (PlayModel) msg.obj;
						ImusicApplication application = ImusicApplication.getInstence();
						//不是当前播放的歌曲时不更新
						if (application.isOtherPlayModel(playModel)) return;
						if (playModel.lrc instanceof File) {
							application.setLyricFile((File) playModel.lrc);
						} else if (playModel.lrc instanceof String) {
							application.setLyricString((String) playModel.lrc);
						}
						application.setMusicPic(playModel.picInfos, -1);
						application.setPlayModel(playModel);
					}
					break;
				}
			}
		};
		InformationService.startTask(getSherlockActivity(), task);
	}
	
	/**是否使用服务端给出的播放时长：在线试听的.aac资源*/
	private boolean isNeedUseOnlineTime(PlayModel model){
		boolean isNeed = false;
		try {
			// Matches online models whose URL contains ".aac" in any case and that carry a
			// positive playTime; the polling loop then uses that time as the track length.
			if(model != null && model.musicType == 0 && model.musicUrl != null && model.musicUrl.toLowerCase().contains(".aac") && model.playTime > 0){
				Log.debug("play aac resource...");
				isNeed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isNeed;
	}
	
	/**查询在线歌曲图片数据，设置*/
	private void getOnlinMusicPic(final PlayModel playModel, List<PicInfo> picInfos){
		// Does nothing for an empty picture list or a track that is no longer current; otherwise
		// it collects the URLs and applies them on the UI thread, passing their count.
		if(picInfos == null || picInfos.isEmpty() || ImusicApplication.getInstence().isOtherPlayModel(playModel)) return;
		final List<String> picPath = new ArrayList<String>();
		for (PicInfo info : picInfos) {
			picPath.add(info.picUrl);
		}
		if (getSherlockActivity() != null) {
			getSherlockActivity().runOnUiThread(new Runnable() {
				public void run() {
					ImusicApplication.getInstence().setMusicPic(picPath, picPath.size());
				}
			});
		}
	}
	
	/**保存列表到数据库中*/
	private void savePlayModelList(final List<PlayModel> pModels){
		// The copy is taken under the list's lock, then a worker thread trims it to the size cap,
		// stores rows by their natural key and prunes the table. An empty list or a detached
		// fragment saves nothing.
		if(pModels==null || pModels.isEmpty() || getSherlockActivity()==null) return;
		synchronized (pModels) {
			final List<PlayModel> saveModels = new ArrayList<PlayModel>(pModels);
			new Thread(){
				public void run() {
					List<PlayModel> onlinList = new ArrayList<PlayModel>();
					List<PlayModel> localList = new ArrayList<PlayModel>();
					// 列表过长时只保留正在播放歌曲附近的PLAY_LIST_MUSIC_MAX_SIZE首
					if(saveModels.size() > PLAY_LIST_MUSIC_MAX_SIZE){
						int start = 0;
						for(int i=0, count=saveModels.size(); i<count; i++){
							PlayModel model = saveModels.get(i);
							if(model.isPlaying){
								start = i;
								break;
							}
						}
						int end = saveModels.size() - 1;
						if(end - start + 1 < PLAY_LIST_MUSIC_MAX_SIZE){
							//补齐到PLAY_LIST_MUSIC_MAX_SIZE
							start -= (PLAY_LIST_MUSIC_MAX_SIZE - (end - start + 1));
							if(start < 0) start = 0;
						}else if(end - start + 1 > PLAY_LIST_MUSIC_MAX_SIZE){
							end = start+PLAY_LIST_MUSIC_MAX_SIZE-1;
						}
						int i = 0;
						// Removal goes through the iterator so items can be dropped while walking
						// the list by index.
						for(Iterator<PlayModel> iterator = saveModels.iterator(); iterator.hasNext(); ){
							iterator.next();
							if(i < start || i > end){
								//删除 不要在For Each中使用
								try {
									iterator.remove();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								}
							}
							i++;
						}
					}
					for (PlayModel palyModel : saveModels) {
						// Every saved row is tagged with the radio mode as read when the thread
						// runs; models whose musicType is neither 0 nor 1 are not stored.
						palyModel.isRadio = MainPlayer.isRadio;
						if(palyModel.musicType == 1){
							localList.add(palyModel);
						}else if(palyModel.musicType == 0){
							onlinList.add(palyModel);
						}
					}
					final DefaultDAO dao = new DefaultDAO(getSherlockActivity());
					if(!onlinList.isEmpty()){
						// Online rows are matched by resID and type, local rows by musicUrl, so
						// saving the same track again matches its stored row by that key.
						dao.insertOrUpdateByField(onlinList, new String[]{"isPlaying"}, "resID=? and type=? and musicType=0", new String[]{"resID","type"});
					}
					if(!localList.isEmpty()){
						dao.insertOrUpdateByField(localList, new String[]{"isPlaying"}, "musicUrl=? and musicType=1", new String[]{"musicUrl"});
					}
					//删除多余的数据
					List<PlayModel> models = dao.queryToModel(PlayModel.class, true, null, null, "id asc");
					if(models.size()==1 && models.get(0).isRadio){
						//只剩一首广播歌曲时，获取猜你喜欢的歌曲补充到列表
						CmdGuessUserLike cmdGuessUserLike = new CmdGuessUserLike();
				    	// When only one stored row remains and it is a radio row, the first 20
				    	// guess-you-like results are added as online models.
				    	cmdGuessUserLike.request.page = 1;
				    	cmdGuessUserLike.request.maxRows = 20;
				    	NetworkManager.getInstance().connector(getSherlockActivity(), cmdGuessUserLike, new QuietHandler(getSherlockActivity()){
							protected void networkEnd(Object object) {
								if (!(object instanceof CmdGuessUserLike)) return;
				    			CmdGuessUserLike guessUserLike = (CmdGuessUserLike) object;
								List<Ring> rings  = guessUserLike.response.result;
				    			if(rings != null){
				    		    	PlayModel pModel = null;
				    		    	List<PlayModel> pModels = new ArrayList<PlayModel>();
				    		    	for (Ring ring : rings) {
				    		    		pModel = new PlayModel();
				    		    		pModel.resID = ring.resId;
				    		    		pModel.type = ring.resType;
				    		    		pModel.flag = ring.flag.toJSON(null).toString();
				    		    		pModel.musicName = ring.resName;
				    		    		pModel.songerName = ring.singer;
				    		    		pModel.musicType = 0;
				    		    		pModels.add(pModel);
				    				}
				    		    	dao.insertList(pModels);
				    			}
				    		}
				    	});
					}else if(models.size() > PLAY_LIST_MUSIC_MAX_SIZE){
				    	StringBuilder idStringBuilder = new StringBuilder();
				    	// Deletes the oldest rows beyond the cap: with 520 stored rows, the 20
				    	// lowest ids are removed in one IN (...) statement.
				    	int size = models.size()-PLAY_LIST_MUSIC_MAX_SIZE;
				    	for (int i = 0; i < size; i++) {
				    		if(idStringBuilder.length()>0) idStringBuilder.append(",");
				    		idStringBuilder.append(models.get(i).id);
				    	}
				    	dao.delete(PlayModel.class, "id in ("+ idStringBuilder.toString() +")", null);
				    }
				}
			}.start();
		}
	}
}
