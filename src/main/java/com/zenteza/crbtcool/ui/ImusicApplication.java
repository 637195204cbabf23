/*
 * Acts as the app-wide process singleton that owns playback state and fans it out to registered
 * views. Playback starts through playMusic, which configures the player, checks the path and binds
 * or reuses the music service. Cover paths, lyric content, lyric offset and play time are kept in
 * one MusicPlayInfo record. Each setter both updates that record and pushes the value to every
 * registered LyricView or ImageView. Views registered later are brought up to date from the same
 * record. Broadcast receivers registered in onCreate react to connectivity and skin changes.
 */
package com.zenteza.crbtcool.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.Toast;

import com.telmerex.globalLibrary.database.DatabaseHelper;
import com.telmerex.globalLibrary.util.FileUtil;
import com.telmerex.globalLibrary.util.ImageUtil;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.model.PlayModel;
import com.telmerex.music.imp.MusicPlayerConfig;
import com.telmerex.music.service.MusicPlayerService;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.net.NetConfig;
import com.telmerex.net.imusic.element.Action;
import com.telmerex.net.imusic.element.Catalog;
import com.telmerex.util.AppUtils;
import com.telmerex.util.HttpDownloader;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.service.InformationService;
import com.zenteza.crbtcool.ui.player.db.PlayInfoManager;
import com.zenteza.crbtcool.ui.player.lyric.LyricParser;
import com.zenteza.crbtcool.ui.player.lyric.LyricView;
import com.zenteza.crbtcool.ui.player.mainPlayer.MainPlayer;
import com.zenteza.crbtcool.ui.skin.ResManager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

/**
 * Android creates one instance per process; onCreate publishes it through getInstence, so static
 * callers only work after that point.
 */
public class ImusicApplication extends Application {
	/**
	 * Set in onCreate and never cleared; it stays null until the framework has created the
	 * application.
	 */
	private static ImusicApplication instence;
	/**
	 * Length in milliseconds of each slot in the cover rotation done by setMusicCurrentTime.
	 */
	private static final int PIC_CHANGE_TIME = 5000;
	/**
	 * Non-null while playMusic holds a service binding; stopPlayMusic(true) clears it so the next
	 * playMusic binds again instead of reusing the connection.
	 */
	private ContextWrapper serviceWrapper;
	private PlayModel playModel;
	private MusicPlayInfo musicPlayInfo;
	public PendingIntent sleepPendingIntent;
	public boolean hasUpgrade = false;
	
	private boolean hasExited = false;
	/**
	 * Cover views that receive every cover update; addMusicPicView keeps out duplicates.
	 */
	private final List<ImageView> musicPicViews = new ArrayList<ImageView>();
	public final List<PlayModelChangeListener> playModelChangeListenerList = new ArrayList<PlayModelChangeListener>();
	public List<Action> userActionList = null;
	public List<Catalog> topCatalogs = null;
	
	//主界面队列
	private Stack<MainPlayer> mainPlayerStack = new Stack<MainPlayer>();
	public boolean actionBarIsShowing = false;
	public int sleepCheckedIndex = 0;
	
	/**
	 * 是否注册网络监听接收器
	 */
	public static boolean isRegistedNetwork = false;
	public static boolean initOnce = false;
	
	/**
	 * On a connectivity broadcast that reports a live network, starts InformationService with
	 * request code 7, but only while isRegistedNetwork is false.
	 */
	private final BroadcastReceiver myNetworkChangeReceiver = new BroadcastReceiver() {  
		
		public void onReceive(Context context, Intent intent) {
			Log.d("pushUserAuthorize", "onReveive action = "+intent.getAction());
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) { 
				if(NetworkUtil.isNetworkConnectivity(getApplicationContext())) {
					Log.d("pushUserAuthorize", "ImusicApplication.isRegistedNetwork = "+isRegistedNetwork);
					if(!isRegistedNetwork) {
						InformationService.start(getApplicationContext(), 7);
					}
				}
			} 
		}
	};
	
	
    /**
     * On a skin-change broadcast, recolors all lyric views first, then asks each skin listener to
     * restyle itself.
     */
    private final BroadcastReceiver skinChangeReceiver = new BroadcastReceiver() {
    	public void onReceive(Context context, Intent intent) {
    		setLyricViewSkin(context);
    		
    		Iterator<ISkinChangeListener> iterator = skinChangeListenerList.iterator();
			while (iterator.hasNext()) {
				boolean result = iterator.next().skinChange();
				if (!result) { // 如果监听不在使用了，那么清除
					iterator.remove();
				}
			}
    	}
    };
	
	/**
	 * Wrapped as a synchronized list so add and remove from different threads do not corrupt it.
	 */
	private final List<ISkinChangeListener> skinChangeListenerList = Collections.synchronizedList(new ArrayList<ISkinChangeListener>());
	/**
	 * Maps each lyric view to its companion views; index 0 is shown when a lyric exists and index
	 * 1 when it does not, as set in setLyricFile and setLyricString.
	 */
	private final Map<LyricView, View[]> lyricViewMap = new HashMap<LyricView, View[]>();
	
	/**
	 * Soft reference, so the garbage collector may drop the default cover under memory pressure;
	 * getMusicNoPicDef and setMusicPic reload it when cleared.
	 */
	private SoftReference<Drawable> music_no_pic_def = null;
	
	/**
	 * 
	 * 
	 * 描述:由位图列表创建分级图片
	 *
	 * @param bitmapList
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private LevelListDrawable createLevelListDrawable(List<Bitmap> bitmapList) {
		// Level i shows bitmap i, so a list of three bitmaps answers setLevel(0) to setLevel(2); a
		// null list gives an empty drawable.
		LevelListDrawable leveListDrawable = new LevelListDrawable();
		if (bitmapList != null) {
			int maxLevel = bitmapList.size();
			for (int i = 0; i < maxLevel; i++) {
				Drawable drawable = new BitmapDrawable(getResources(), bitmapList.get(i));
				leveListDrawable.addLevel(i, i, drawable);
			}
		}
		
		return leveListDrawable;
	}
	
	/**
	 * 
	 * 
	 * 描述:由图片列表创建分级图片
	 *
	 * @param drawableList
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private LevelListDrawable createLevelListDrawableByDrawable(List<Drawable> drawableList) {
		// Same level mapping as createLevelListDrawable, but takes ready-made drawables without
		// wrapping them.
		LevelListDrawable leveListDrawable = new LevelListDrawable();
		if (drawableList != null) {
			int maxLevel = drawableList.size();
			for (int i = 0; i < maxLevel; i++) {
				leveListDrawable.addLevel(i, i, drawableList.get(i));
			}
		}
		
		return leveListDrawable;
	}
	
	/**
	 * 
	 * 
	 * 描述:由路径列表创建分级图片
	 *
	 * @param pathList
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private LevelListDrawable createLevelListDrawableByPath(List<String> pathList) {
		LevelListDrawable leveListDrawable = new LevelListDrawable();
		if (pathList != null) {
			int maxLevel = pathList.size();
			for (int i = 0; i < maxLevel; i++) {
				Drawable drawable;
				String picPath = musicPlayInfo.musicPic.get(0);
				try{
					if(TextUtils.isDigitsOnly(picPath)) {
						drawable = getResources().getDrawable(Integer.valueOf(picPath));
					} else {
						if(picPath != null && picPath.startsWith("http://")) {
								HttpDownloader.asyncDownWithExtraCache(getInstence(), picPath, new HttpDownloader.DownFileListener(ImusicApplication.getInstence()) {
									
									@Override
									protected void onFinished(String downloadUrl, String savePath) {
										String showingPic = null;
										if(musicPlayInfo.musicPic != null && musicPlayInfo.musicPic.size()>0) {
											showingPic = musicPlayInfo.musicPic.get(0);
										}
										
										if(showingPic != null && showingPic.equals(downloadUrl)) {
											final Drawable downloadPic = BitmapDrawable.createFromPath(savePath);
											if (downloadPic != null) {
												for (final ImageView imageView : musicPicViews) {
													if(imageView!=null) {
														imageView.post(new Runnable() {
															@Override
															public void run() {
																imageView.setImageDrawable(downloadPic);
															}
														});
													}
												}
											}
										}
									}
									
									@Override
									protected void onError(String downloadUrl, String errorMsg) {
										
									}
									
									@Override
									protected boolean onProgress(String downloadUrl, long currentSize, long totalSize) {
										return false;
									}
								});
							drawable = null;
						}else {
							drawable = BitmapDrawable.createFromPath(picPath);
						}
					}
				}catch(Exception e) {
					drawable = null;
					e.printStackTrace();
				}
				if (drawable != null) {
					drawable = new BitmapDrawable(getResources(), pathList.get(i));
					leveListDrawable.addLevel(i, i, drawable);
				}
			}
		}
		
		return leveListDrawable;
	}
	
	/**
	 * 
	 * 
	 * 描述:播放信息为空时创建
	 *
	 */
	private void createMusicPlayInfoIfNull() {
		// Lazily creates the shared playback record; every setter calls this first so it can write
		// fields without a null check.
		if (musicPlayInfo == null) {
			musicPlayInfo = new MusicPlayInfo();
		}
	}
	
	/**
	 * 
	 * 
	 * 描述:获得当前实例
	 *
	 * @return
	 */
	public static ImusicApplication getInstence() {
		return instence;
	}
	
	/**
	 * 
	 * 
	 * 描述:歌词皮肤
	 *
	 * @param context
	 */
	private void setLyricViewSkin(Context context) {
		// Colors come from ResManager, so the current skin decides the unplayed and highlighted
		// lyric colors.
		if (!lyricViewMap.isEmpty()) {
			ResManager resm = ResManager.getInstance(context);
			Set<LyricView> lyricViewSet = lyricViewMap.keySet();
			for (LyricView lyricView : lyricViewSet) {
				lyricView.setTextColor(resm.getColor(R.color.lyric_no_play_color));
				lyricView.setHighlightColor(resm.getColor(R.color.lyric_play_color));
			}
		}
	}
	
	/**
	 * 
	 * 
	 * 描述:设置歌词偏移时间
	 *
	 * @param offsetTime
	 */
	private void setOffsetTime(int offsetTime, boolean toast) {
		createMusicPlayInfoIfNull();
		
		// Sentinel for no offset computed yet; it stays in place when no registered view has a
		// parser, and then no toast is shown.
		int offset = -Integer.MAX_VALUE;
		Set<LyricView> lyricViewSet = lyricViewMap.keySet();
		for (LyricView lyricView : lyricViewSet) {
			LyricParser lyricParser = lyricView.getLyricParser();
			if (lyricParser != null) {
				// The first view with a parser fixes the result, and every other view gets the
				// same value. With a stored offset of 500 and offsetTime -1000, all parsers get
				// -500. An offsetTime of 0 resets to 0 rather than adding nothing.
				if (offset == -Integer.MAX_VALUE) {
					if (offsetTime == 0) {
						offset = 0;
					} else {
						offset = lyricParser.getOffset() + offsetTime;
					}
				}
				
				musicPlayInfo.offset = offset;
				lyricParser.setOffset(offset);
			}
		}
			
		// A negative offset shows the delay message with seconds, so -500 shows 0.5. A positive
		// offset shows the advance message, and zero shows the reset message.
		if (offset != -Integer.MAX_VALUE && toast) {
			Toast.makeText(this, offset < 0
					? String.format(getString(R.string.lyrix_delay), Math.abs(offset / 1000f))
					: (offset > 0 ? String.format(getString(R.string.lyrix_advance), Math.abs(offset / 1000f)) 
					: getString(R.string.lyric_return)), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 
	 * 
	 * 描述:添加歌词控件
	 *
	 * @param lyricView
	 * @param views
	 */
	public void addLyricView(LyricView lyricView, View[] views) {
		// A view registered late is replayed the stored lyric, offset and play time below, so it
		// matches views that were already showing.
		lyricViewMap.put(lyricView, views);
		setLyricViewSkin(this);
		
		createMusicPlayInfoIfNull();
		
		// Only File and String lyrics are replayed; any other stored value leaves the view's lyric
		// unset.
		Object lyric = musicPlayInfo.lyric;
		if(lyric instanceof File) {
			setLyricFile((File) musicPlayInfo.lyric);
		} else if(lyric instanceof String) {
			setLyricString((String) musicPlayInfo.lyric);
		}
		// Passing false keeps this replay from showing a toast to the user.
		setOffsetTime(musicPlayInfo.offset, false);
		setMusicCurrentTime(musicPlayInfo.currentTime);
	}
	
	/**
	 * 
	 * 
	 * 描述:添加封面
	 *
	 * @param imageView
	 */
	public void addMusicPicView(ImageView imageView) {
		// Duplicates and null are ignored, so registering the same view twice does not trigger a
		// second refresh.
		if (imageView != null && !musicPicViews.contains(imageView)) {
			musicPicViews.add(imageView);
			createMusicPlayInfoIfNull();
			// Re-applies the current cover list so the new view and all existing ones show the
			// current picture.
			setMusicPic(getMusicPic(), musicPlayInfo.musicPicMaxLevel);
		}
	}
	
	/**
	 * 
	 * 
	 * 描述:添加皮肤监听
	 *
	 * @param listener
	 */
	public void addSkinChangeListener(ISkinChangeListener listener) {
		if (listener != null) {
			skinChangeListenerList.add(listener);
		}
	}
	
	/**
	 * 
	 * 
	 * 描述:删除歌词
	 *
	 * @param lyricView
	 */
	public void delLyricView(LyricView lyricView) {
		if (lyricViewMap.containsKey(lyricView)) {
			lyricViewMap.remove(lyricView);
		}
	}
	
	public Drawable getCurrentMusicPic(){
		Drawable drawable = null;
		if (musicPlayInfo.musicPic != null && musicPlayInfo.musicPic.size() > 0) {
			drawable = getMusicPic(musicPlayInfo.musicPic.get(0));
		}
		// Falls back to the default cover when there is no path or the first path cannot be
		// decoded.
		return drawable != null ? drawable : getMusicNoPicDef();
	}
	/**
	 * 
	 * 
	 * 描述:获得退出状态
	 *
	 * @return
	 */
	public boolean getHasExited() {
		return hasExited;
	}
	
	public MainPlayer getMainPlayer() {
		// The top of the stack is the most recently set MainPlayer; null when none has been pushed
		// or all have been popped.
		return mainPlayerStack.empty() ? null : mainPlayerStack.peek();
	}
	
	/**
	 * 
	 * 
	 * 描述:获取默认封面
	 *
	 * @return
	 */
	public Drawable getMusicNoPicDef() {
		// Reloads the default drawable through ResManager when the cached reference is missing or
		// was cleared.
		if(music_no_pic_def == null || music_no_pic_def.get() == null) {
			music_no_pic_def = new SoftReference<Drawable>(ResManager.getInstance(ImusicApplication.this).getDrawable(R.drawable.music_no_pic_def));
		}
		return music_no_pic_def.get();
	}
	
	public Drawable getMusicPic(String picPath) {
		Drawable drawable = null;
		try{
			// An empty or null path gives null without touching resources.
			if(!TextUtils.isEmpty(picPath)) {
				// A path made only of digits is treated as a drawable resource id, as setMusicPic
				// stores for the default cover; anything else is decoded as a file path.
				if(TextUtils.isDigitsOnly(picPath)) {
					drawable = getResources().getDrawable(Integer.valueOf(picPath));
				} else {
					drawable = BitmapDrawable.createFromPath(picPath);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return drawable;
	}
	
	/**
	 * 
	 * 
	 * 描述:获得歌曲封面列表
	 *
	 * @return
	 */
	public List<String> getMusicPic() {
		return musicPlayInfo.musicPic;
	}
	
	/**
	 * 
	 * 
	 * 描述:获得播放模式
	 *
	 * @return
	 */
	public PlayModel getPlayModel() {
		return playModel;
	}
	
	/**
	 * 
	 * 
	 * 描述:判断歌词是否存在
	 *
	 * @return
	 */
	public boolean isLyricExist() {
		return playModel != null && playModel.lrc != null && (playModel.lrc instanceof File || playModel.lrc instanceof String);
	}
	
	/**
	 * 
	 * 
	 * 描述:判断是否为不同播放模式
	 *
	 * @param playModel
	 */
	public boolean isOtherPlayModel(PlayModel playModel) {
		// A null model against a non-null one counts as different, and two nulls count as the
		// same.
		if ((this.playModel == null && playModel != null) ||
				(this.playModel != null && playModel == null)) {
			return true;
		} else if (this.playModel != null) {
			// Models with different musicType differ. For musicType 1 they differ when the new
			// musicUrl is non-null and not equal to the stored one. For other types they differ
			// when resID differs.
			if (this.playModel.musicType != playModel.musicType ||
					(playModel.musicType == 1 ? playModel.musicUrl != null && !playModel.musicUrl.equals(this.playModel.musicUrl)
							: playModel.resID != this.playModel.resID)) {
				return true;
			}
		} else {
			return false;
		}
		
		return false;
	}

	/**
	 * Must finish before any static getInstence caller or any database access runs.
	 */
	public void onCreate() {
		super.onCreate();
		instence = this;
		// Both receivers live for the whole process; onTerminate unregisters them.
		registerReceiver(myNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    	registerReceiver(skinChangeReceiver, new IntentFilter("CRBTCOOL_SKIN_CHANGE_BROADCAST_ACTION"));
    	// The database name, version, ORM entity package filter and no-auto-create flag are set
    	// before any DatabaseHelper use.
    	DatabaseHelper.setDatabaseConfig("DB_NAME","crbtcool.db");//数据库名称
    	DatabaseHelper.setDatabaseConfig("DB_VERSION",2);//数据库版本
    	DatabaseHelper.setDatabaseConfig("DB_FILTER","com\\.gwsoft\\..*");//包过滤器：ORM映射实体所在包路径
    	DatabaseHelper.setDatabaseConfig("AUTOCREATE",false);//是否在应用执行时自动建表
	}
	
	
	@Override
	public void onTerminate(){
		super.onTerminate();
		unregisterReceiver(skinChangeReceiver);
		unregisterReceiver(myNetworkChangeReceiver);
	}
	

	/**
	 * 
	 * 
	 * 描述:播放音乐
	 *
	 */
	public boolean playMusic(Activity activity, String path) {
		return playMusic(activity,path,true);
	}
	
	
	/**
	 * 
	 * 
	 * 描述:播放音乐
	 *
	 * @param addNotification 是否更新通知栏
	 */
	public boolean playMusic(final Activity activity,  String path,boolean addNotification) {
		// Stays false for a null activity, so nothing is played or shown in that case.
		boolean isPlay = false;
		if (activity!=null) {
			// The player config gets an "onlinemusic" mode, chosen from the device model and from
			// the SD-card play-mode settings in NetConfig, which default to "online".
			MusicPlayerConfig.initConfig(activity);
			if ("Full AOSP on godbox".equalsIgnoreCase(android.os.Build.MODEL)) {
				MusicPlayerConfig.setConfig("onlinemusic", "online");
			} else {
				if (PhoneUtil.isHaveSDCard()) {
					String sdCardMusic = NetConfig.getStringConfig("cardPlayModel", "online");
					if (sdCardMusic.equals("online")) {
						MusicPlayerConfig.setConfig("onlinemusic", "online");
					} else {
						MusicPlayerConfig.setConfig("onlinemusic", "download");
					}
				} else {
					String noSdCardMusic = NetConfig.getStringConfig("noCardPlayModel", "online");
					if (noSdCardMusic.equals("online")) {
						MusicPlayerConfig.setConfig("onlinemusic", "online");
					} else {
						MusicPlayerConfig.setConfig("onlinemusic", "online");
					}
				}
			}
		
			// An empty path only shows a failure toast on the UI thread; no playback is stopped or
			// started.
			if (TextUtils.isEmpty(path)) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, getString(R.string.get_song_add_fail), Toast.LENGTH_SHORT).show();
					}
				});
				isPlay = false;
			} else {
				// Any current track is stopped before checks, so a failed check below still leaves
				// playback stopped; the service binding is kept.
				stopPlayMusic(false);
				// A network URL needs live connectivity; without it the user gets a toast and the
				// result is false.
				if(URLUtil.isNetworkUrl(path) && !NetworkUtil.isNetworkConnectivity(activity)) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(activity, getString(R.string.net_fail_to_play_online_song), Toast.LENGTH_SHORT).show();						
						}
					});
					isPlay = false;
	            } else {
	                // 判断本地音乐是否存在
	        		if (URLUtil.isNetworkUrl(path) || FileUtil.fileExists(path)) {
	        			// The notification uses the current PlayInfoManager entry for the radio or
	        			// non-radio list, chosen by MainPlayer.isRadio, and is set only when that
	        			// entry exists.
	        			if(addNotification){
	        				//播放音乐并更新通知栏
		            		PlayModel playModel = PlayInfoManager.getInstence(ImusicApplication.this).getCurrentPlayInfo(MainPlayer.isRadio);
		        			if (playModel != null) {
			        			MusicPlayerService.notification = AppUtils.getNotification(ImusicApplication.this, playModel.musicName, playModel.songerName);
			        			MusicPlayerService.notification_id = 100002;
		        			}
	        			}
	            		// The first play binds the service and hands it the path; later plays
	            		// reuse the binding with stop then play.
	            		if (serviceWrapper == null) {
	            			serviceWrapper = MusicPlayerServiceManager.bindService(ImusicApplication.this, path);
	            		} else {
	            			MusicPlayerServiceManager.stop();
	            			MusicPlayerServiceManager.play(path);
	            		}
	            		isPlay = true;
	        		} else {
	        			activity.runOnUiThread(new Runnable() {
	        				@Override
	        				public void run() {
	        					AppUtils.showToast(activity, getString(R.string.song_is_not_exist));
	        				}
	        			});
	        			isPlay = false;
	        		}
	            }
				
				// Each play attempt with a non-empty path resets the lyric offset to 0 without a
				// toast.
				setOffsetTime(0, false);
			}
		}
		
		return isPlay;
	}
	
	/**
	 * 
	 * 
	 * 描述:恢复主界面
	 *
	 */
	public void popMainPlayer() {
		// Popping an empty stack is a no-op rather than an EmptyStackException.
		if (!mainPlayerStack.empty()) {
			mainPlayerStack.pop();
		}
	}
	
	/**
	 * 
	 * 
	 * 描述:删除音乐封面
	 *
	 * @param imageView
	 */
	public void removeMusicPicView(ImageView imageView) {
		if (imageView != null && musicPicViews.contains(imageView)) {
			musicPicViews.remove(imageView);
		}
	}
	
	/**
	 * 
	 * 
	 * 描述:删除皮肤监听
	 *
	 * @param listener
	 */
	public void removeSkinChangeListener(ISkinChangeListener listener) {
		if (listener != null && skinChangeListenerList.contains(listener)) {
			skinChangeListenerList.remove(listener);
		}
	}
	
	/**
	 * 
	 * 
	 * 描述:设置退出状态
	 *
	 * @param hasExited
	 */
	public void setHasExited(boolean hasExited) {
		this.hasExited = hasExited;
	}
	
	/**
	 * 
	 * 
	 * 描述:设置歌词内容
	 *
	 * @param lyricFile
	 */
	public void setLyricFile(File lyricFile) {
		createMusicPlayInfoIfNull();
		// Stored before updating views, so views added later through addLyricView get the same
		// file.
		musicPlayInfo.lyric = lyricFile;
		
		Set<Entry<LyricView, View[]>> entrySet = lyricViewMap.entrySet();
		for (Entry<LyricView, View[]> entry : entrySet) {
			LyricView lyricView = entry.getKey();
			lyricView.setLyric(lyricFile);
			
			View[] views = entry.getValue();
			// Companion views are toggled only when at least two were registered.
			if (views != null && views.length >= 2) {
				// A null or missing file counts as no lyric and shows views[1].
				if (lyricFile != null && lyricFile.exists()) {
					views[0].setVisibility(View.VISIBLE);
					views[1].setVisibility(View.GONE);
				} else {
					views[0].setVisibility(View.GONE);
					views[1].setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	public void setLyricString(String lyricString) {
		createMusicPlayInfoIfNull();
		musicPlayInfo.lyric = lyricString;
		
		Set<Entry<LyricView, View[]>> entrySet = lyricViewMap.entrySet();
		for (Entry<LyricView, View[]> entry : entrySet) {
			LyricView lyricView = entry.getKey();
			lyricView.setLyric(lyricString);
			
			View[] views = entry.getValue();
			if (views != null && views.length >= 2) {
				// A null or empty string counts as no lyric; setPlayModel(null) relies on this to
				// show the no-lyric view.
				if (TextUtils.isEmpty(lyricString)) {
					views[0].setVisibility(View.GONE);
					views[1].setVisibility(View.VISIBLE);
				} else {
					views[0].setVisibility(View.VISIBLE);
					views[1].setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * 
	 * 
	 * 描述:设置主界面
	 *
	 * @param mainPlayer
	 */
	public void setMainPlayer(MainPlayer mainPlayer) {
		// Pushes onto the stack; pair each call with popMainPlayer so getMainPlayer returns the
		// previous player again.
		mainPlayerStack.push(mainPlayer);
	}
	
	/**
	 * 
	 * 
	 * 描述:设置歌词时间
	 *
	 * @param currentTime
	 */
	public void setMusicCurrentTime(int currentTime) {
		createMusicPlayInfoIfNull();
		// Stored so addLyricView can seek a newly added view to the same time.
		musicPlayInfo.currentTime = currentTime;
		
		Set<LyricView> lyricViewSet = lyricViewMap.keySet();
		for (LyricView lyricView : lyricViewSet) {
			lyricView.setMusicTime(currentTime);
		}
		
		int musicPicMaxLevel = 0;
		if (musicPlayInfo != null) {
			musicPicMaxLevel = musicPlayInfo.musicPicMaxLevel;
		}

		// Rotation happens only with more than one cover level; a single cover is left as set by
		// setMusicPic.
		if (musicPicMaxLevel > 1) {
			int index = 0;
			if (musicPicMaxLevel > 0) {
				// Each cover holds for PIC_CHANGE_TIME ms and the sequence wraps. At 12000 ms with
				// 3 levels, 12000 / 5000 = 2 and 2 % 3 = 2, so the third path is used. At 15000 ms
				// the index is 3 % 3 = 0.
				index = currentTime / PIC_CHANGE_TIME % musicPicMaxLevel;
			} else {
				index = currentTime / PIC_CHANGE_TIME;
			}
			
			Drawable drawable = null;
			// Requires musicPic to hold at least musicPicMaxLevel entries, or this index goes past
			// the list's end.
			String musicPath = musicPlayInfo.musicPic.get(index);
			if(!TextUtils.isEmpty(musicPath)) {
				drawable = getMusicPic(musicPath);
			}
			
			if (drawable != null) {
				for (ImageView imageView : musicPicViews) {
					imageView.setImageDrawable(drawable);
				}
			}
		}
	}
	
	/**
	 * 
	 * 
	 * 描述:设置音乐图片
	 *
	 * @param pathList
	 * @param maxLevel
	 */
	public void setMusicPic(List<String> pathList, int maxLevel) {
		createMusicPlayInfoIfNull();
		// A null or empty list is replaced by one entry holding the default cover's resource id as
		// a digit string, with one level, so later lookups always find a first path.
		if(pathList==null || pathList.size() == 0) {
			if(music_no_pic_def == null || music_no_pic_def.get() == null) {
				music_no_pic_def = new SoftReference<Drawable>(ResManager.getInstance(ImusicApplication.this).getDrawable(R.drawable.music_no_pic_def));
			}
			// A new list is created here instead of touching the caller's list.
			musicPlayInfo.musicPic = new ArrayList<String>();
			musicPlayInfo.musicPic.add(String.valueOf(R.drawable.music_no_pic_def));
			musicPlayInfo.musicPicMaxLevel = 1;
		} else {
			musicPlayInfo.musicPic = pathList;
			// A non-positive maxLevel keeps the previous level count; setPlayModel(null) passes
			// -1.
			musicPlayInfo.musicPicMaxLevel = maxLevel > 0 ? maxLevel : musicPlayInfo.musicPicMaxLevel;
		}
		
		// The handler is bound to the main looper, so the view updates in handleMessage run on the
		// UI thread whichever thread called setMusicPic.
		new Handler(Looper.getMainLooper()) {
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				// Only the first path is shown here; setMusicCurrentTime handles rotation to the
				// others.
				if(musicPlayInfo.musicPic.size() > 0) {
					String picPath = musicPlayInfo.musicPic.get(0);
					Drawable drawable;
					try{
						if(TextUtils.isDigitsOnly(picPath)) {
							drawable = getResources().getDrawable(Integer.valueOf(picPath));
						} else {
							if(picPath != null && picPath.startsWith("http://")) {
									HttpDownloader.asyncDownWithExtraCache(getInstence(), picPath, new HttpDownloader.DownFileListener(ImusicApplication.getInstence()) {
										
										@Override
										protected void onFinished(String downloadUrl, String savePath) {
											String showingPic = null;
											if(musicPlayInfo.musicPic != null && musicPlayInfo.musicPic.size()>0) {
												showingPic = musicPlayInfo.musicPic.get(0);
											}
											
											Drawable downloadPic = null;
											// The download is applied only if its URL is still the
											// first cover. A finished download for an earlier
											// track falls back to the default cover instead of
											// showing stale art.
											if(showingPic != null && showingPic.equals(downloadUrl)) {
												downloadPic = BitmapDrawable.createFromPath(savePath);
											}
											// The cast below assumes both the decoded file and the
											// default cover are BitmapDrawable instances.
											if(downloadPic == null) {
												downloadPic = getMusicNoPicDef();
											}
											
											// The listener may run off the UI thread, so each view
											// gets the rounded bitmap through post.
											for (final ImageView imageView : musicPicViews) {
												if(imageView!=null) {
													//设置圆角播放器图标
													final Bitmap bitmap = ImageUtil.createRoundBitmap(((BitmapDrawable)downloadPic).getBitmap());
													imageView.post(new Runnable() {
														@Override
														public void run() {
															imageView.setImageBitmap(bitmap);
														}
													});
												}
											}
										}
										
										@Override
										protected void onError(String downloadUrl, String errorMsg) {
											
										}
										
										@Override
										protected boolean onProgress(String downloadUrl, long currentSize, long totalSize) {
											return false;
										}
									});
								// Null here means the remote cover has not arrived, so the views
								// keep their current image until the download finishes.
								drawable = null;
							}else {
								drawable = BitmapDrawable.createFromPath(picPath);
							}
						}
					}catch(Exception e) {
						drawable = null;
						e.printStackTrace();
					}
					// A resource or local-file cover is rounded and applied at once; a decode
					// failure leaves the views unchanged.
					if(drawable != null) {
						//设置圆角播放器图标
						Bitmap bitmap = ImageUtil.createRoundBitmap(((BitmapDrawable)drawable).getBitmap());
						for (ImageView imageView : musicPicViews) {
							imageView.setImageBitmap(bitmap);
						}
					}
				}
				
			}
		}.sendEmptyMessage(0);
	}
	
	/**
	 * 
	 * 
	 * 描述:设置歌词偏移时间
	 *
	 * @param offsetTime
	 */
	public void setOffsetTime(int offsetTime) {
		// Public entry used for user adjustments, so the resulting offset is always announced with
		// a toast.
		setOffsetTime(offsetTime, true);
	}
	
	/**
	 * 
	 * 
	 * 描述:设置播放模式
	 *
	 * @param playModel
	 */
	public void setPlayModel(PlayModel playModel) {
		this.playModel = playModel;
		if (isOtherPlayModel(playModel)) {
			musicPlayInfo = null;
		}
		
		// Clearing the model resets the cover to the default and hides the lyric through the
		// no-lyric views.
		if(playModel==null) {
			setMusicPic(null, -1);
			setLyricString(null);
		}
		
		// Every listener is told of the change, including a change to null.
		if (!playModelChangeListenerList.isEmpty()) {
			for (PlayModelChangeListener listener : playModelChangeListenerList) {
				listener.playModelChange(playModel);
			}
		}
	}
	
	/**
	 * 
	 * 
	 * 描述:停止播放并解除绑定服务
	 *
	 * @param unbindService
	 */
	public void stopPlayMusic(boolean unbindService) {
		// Always stops playback. The binding survives unless unbindService is true, so playMusic
		// can reuse it.
		MusicPlayerServiceManager.stop();
		if (unbindService && serviceWrapper != null) {
			MusicPlayerServiceManager.unbindService(serviceWrapper);
			serviceWrapper = null;
		}
	}
	
	/**
	 * Shared record of what the views should show; lyric holds a File, a String or null, and
	 * offset and currentTime are in milliseconds.
	 */
	private class MusicPlayInfo {
		public List<String> musicPic;
		public int musicPicMaxLevel;
		public Object lyric;
		public int currentTime;
		public int offset;
	}
	
	/**
	 * Return false from skinChange to be removed from the list after the current broadcast.
	 */
	public interface ISkinChangeListener {
		public boolean skinChange();
	}
	
	/**
	 * Called from setPlayModel with the new model, which may be null.
	 */
	public interface PlayModelChangeListener {
		public void playModelChange(PlayModel playModel);
	}
}
