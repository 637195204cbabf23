/*
 * Streams a network track by downloading it to a local cache file and pointing a MusicPlayer at
 * that file once enough has arrived. All state is static: downloadTasks maps each URL to its
 * progress, player and cache path, currentUrl marks the only download whose events are acted on,
 * and networkPaused records a stop caused by lost connectivity. Download progress is handled on a
 * dedicated HandlerThread. An optional monitor thread later swaps in a fresh MediaPlayer on the
 * longer cache file, so playback can continue past the first buffered part.
 */
package com.telmerex.music.imp;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.telmerex.globalLibrary.util.DownloadFileUtil;
import com.telmerex.globalLibrary.util.FileUtil;
import com.telmerex.globalLibrary.util.MD5Util;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.music.Status;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadPlay {
	/**
	 * Per-URL record shared by the download handler, the monitor and getCacheFile; startPoint and
	 * fileSize let a restarted download resume where the last one stopped.
	 */
	static class DownloadPlayTask {
		public Context context;
		public MusicPlayer player;
		public String url;
		public long startPoint;
		public long fileSize;
		/**
		 * Percentage the current player was prepared at, compared against play position by the
		 * monitor; 100 means the whole file is cached.
		 */
		public int maxBuffer;
		public boolean isSetDataSource;
		public String flag;
		public String cacheFileFullPath;
	}
	
	static String currentUrl;
	static boolean networkPaused;
	static final Map<String, DownloadPlayTask> downloadTasks = new HashMap<String, DownloadPlayTask>();
	static HandlerThread downloadThread;
	static HandlerThread playerMonitorThread;
	static PlayerMonitorHandler playerMonitorHandler;

	/**
	 * Registered on each downloadMusic call. On loss it cancels the current download and sets
	 * networkPaused; on reconnect it restarts downloadMusic, which reuses the task's stored
	 * startPoint and fileSize.
	 */
	static final NetworkUtil.NetworkConnectivityChangeListener networkListener = new NetworkUtil.NetworkConnectivityChangeListener() {
		@Override
		public void networkConnectivityChange(boolean isConnected) {
			if (!TextUtils.isEmpty(currentUrl)) {
				DownloadPlayTask task = downloadTasks.get(currentUrl);
				if (isConnected) {
					if (networkPaused) {
						networkPaused = false;
						if (task != null) {
							downloadMusic(task.context, task.player, task.url);
						}
					}
				} else if (task != null) {
					DownloadFileUtil.cancelDownload(task.flag);
					networkPaused = true;
				}
			}
		}
	};

	/**
	 * Polls once a second on its own thread, only for the URL it was last given. It locks
	 * downloadTasks like the download handler does, so the two threads never touch a task at once.
	 */
	static class PlayerMonitorHandler extends Handler {
		private String url;

		public PlayerMonitorHandler(Looper looper, String url) {
			super(looper);
			this.url = url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (downloadTasks) {
				if (downloadTasks.containsKey(url)) {
					DownloadPlayTask task = downloadTasks.get(url);
					final MusicPlayer originalPlayer = task.player;
					int maxPercent = task.maxBuffer;
					if (originalPlayer == null) {
						removeMessages(0);
					} else if (originalPlayer.getPlayerStatus() == Status.started &&
							originalPlayer.getDuration() > 0 &&
							(maxPercent == 100 || originalPlayer.getCurrentPosition() * 100 >= maxPercent * originalPlayer.getDuration() *
							MusicPlayerConfig.getFloat("maxPlay"))) {
						final AtomicInteger position = new AtomicInteger(0);
						final MusicPlayer player = new MusicPlayer(task.context);
						// Created on the monitor thread, so this Handler uses that thread's
						// Looper. The original is stopped without cancelling the download, and its
						// wrapper takes over the new MediaPlayer.
						player.setPlayerHandler(new Handler() {
							@Override
							public void handleMessage(Message msg) {
								switch (msg.what) {
									case PlayerBase.HandlerMsgCode.PREPARED_END:
										//MediaPlayer prepared
										player.seekTo(position.get());
										player.start();
										originalPlayer.stop(false);
										originalPlayer.setPlayer(player.getPlayer());
										break;
								}
							}
						});
						// Read before the new player is prepared, so the seek target is the
						// position at the moment of the swap.
						position.set(originalPlayer.getCurrentPosition());
						player.setDataSource(getCacheFile(task.context, task.url));
						player.prepareAsync();
						// Records the buffer level of the file just handed over. At 100 there is
						// nothing more to swap to, so the task is dropped and polling ends.
						task.maxBuffer = originalPlayer.getBuffer();
						if (task.maxBuffer == 100) {
							task.maxBuffer = 0;
							downloadTasks.remove(url);
						} else {
							removeMessages(0);
							sendEmptyMessageDelayed(0, 1000);
						}
					} else {
						removeMessages(0);
						sendEmptyMessageDelayed(0, 1000);
					}
				} else {
					removeMessages(0);
				}
			}
		}
	}
	
	public static void cleanCache(Context context) {
		File f = new File(getMusicCacheDir(context));
		if (f.exists()) {
			FileUtil.removeDir(f);
		}
	}
	
	/**
	 * Uses external storage only when config asks for it and the card is mounted. Otherwise it
	 * uses the app's files directory. The music/ subdirectory is created on demand.
	 */
	private static String getMusicCacheDir(Context context) {
		StringBuilder d = new StringBuilder();
		if ("sdcard".equalsIgnoreCase(MusicPlayerConfig.getString("onlineCacheFile")) && 
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			d.append(Environment.getExternalStorageDirectory().getPath());
		} else {
			d.append(context.getFilesDir().getPath());
		}
		if (!d.toString().endsWith("/")) {
			d.append("/");
		}
		d.append("music/");
		File f = new File(d.toString());
		if (!f.exists()) {
			f.mkdirs();
		}
		return d.toString();
	}

	/**
	 * 下载播放
	 */
	public static void downloadMusic(final Context context, MusicPlayer player, String url) {
		// Sets the player before the URL check, so an existing task is rebound even when the URL
		// is then rejected.
		NetworkUtil.registNetworkConnectivityChangeListener(context, networkListener);
		DownloadPlayTask task;
		if (downloadTasks.containsKey(url)) {
			task = downloadTasks.get(url);
		} else {
			task = new DownloadPlayTask();
		}
		task.player = player;
		if (TextUtils.isEmpty(url) || !URLUtil.isNetworkUrl(url)) {
			return;
		}
		currentUrl = url;
		task.url = url;
		task.context = context;
		downloadTasks.put(url, task);
		// The thread is nulled after completion or error, so a later call builds a new one.
		if (downloadThread == null) {
			downloadThread = new HandlerThread("music_download_play_thread");
		}
		if (!downloadThread.isAlive()) {
			downloadThread.start();
		}
		final DownloadPlayTask finalTask = task;
		// The returned flag identifies this download for cancelDownload. The stored offset and
		// size let a restart resume rather than begin again.
		task.flag = DownloadFileUtil.download(context, url, getCacheFile(context, url), 
				task.startPoint, task.fileSize, new Handler(downloadThread.getLooper()) {
					@Override
					public void handleMessage(Message msg) {
						synchronized (downloadTasks) {
							String finalUrl = msg.getData().getString("url");
							DownloadPlayTask task = null;
							if (downloadTasks.containsKey(finalUrl)) {
								task = downloadTasks.get(finalUrl);
							}
							// Drops events for tasks that were removed or unbound, and for URLs no
							// longer current. A superseded download therefore cannot touch the new
							// track's player.
							if (task == null || task.player == null || !finalUrl.equals(currentUrl)) {
								return;
							}
							switch (msg.what) {
								case 0:
									// arg1 is bytes received and arg2 the total; 300000 of 1200000
									// gives 25. The long literal keeps arg1*100 from overflowing
									// int.
									int percent = msg.arg2 > 0 ? (int) (msg.arg1 * 100L / msg.arg2) : 0;
									finalTask.startPoint = msg.arg1;
									finalTask.fileSize = msg.arg2;
									task.player.setBuffer(percent);
									// Hands the partial file to the player only once, after
									// bufferKB kibibytes (64 << 10 = 65536 bytes) or bufferSize
									// percent have arrived. The false flag keeps the network URL
									// as the player's musicUrl.
									if (!task.isSetDataSource && 
										(msg.arg1 >= MusicPlayerConfig.getInteger("bufferKB") << 10 || 
											percent >= MusicPlayerConfig.getInteger("bufferSize"))) {
										task.player.setDataSource(getCacheFile(task.context, finalUrl), false);
										task.isSetDataSource = true;
										task.maxBuffer = 95;
										// When the configured user-agent names this specific
										// device, the monitor is never started and the player
										// keeps its first data source.
										if (MusicPlayerConfig.getString("ua").toLowerCase().contains("coolpad 5210")) {
											Log.d("imusic-playerService", "coolpad 5210 not reSetDataSource...");
										} else {
											String morePlayer = MusicPlayerConfig.getString("morePlayer");
											if (!TextUtils.isEmpty(morePlayer) && "true".equals(morePlayer.toLowerCase())) {
												if (playerMonitorHandler == null) {
													if (playerMonitorThread == null) {
														playerMonitorThread = new HandlerThread("player moniter");
													}
													if (!playerMonitorThread.isAlive()) {
														playerMonitorThread.start();
													}
													Looper looper = playerMonitorThread.getLooper();
													playerMonitorHandler = new PlayerMonitorHandler(looper, finalUrl);
												} else {
													playerMonitorHandler.setUrl(finalUrl);
												}	
												playerMonitorHandler.sendEmptyMessage(0);
											}
										}
									}
									break;
								// Download finished. The listener is unregistered and the thread
								// quit, because no further events are expected.
								case 1:
									task.maxBuffer = 100;
									task.player.setBuffer(100);
									downloadTasks.put(finalUrl, task);
									NetworkUtil.unRegisterNetworkConnectivityChangeListener(context, networkListener);
									downloadThread.quit();
									downloadThread = null;
									break;
								case 2:
									// A download cancelled for lost connectivity also reports
									// here. The check keeps that case from being shown as a
									// playback error.
									if (!networkPaused) {
										task.player.sendPlayerMsg(PlayerBase.HandlerMsgCode.ERROR, null);
										task.flag = null;
										// The task is removed only when nothing was buffered, so a
										// partly played track keeps its cached progress.
										if (task.player.getBuffer() <= 0) {
											task.player.setPlayerStatus(Status.error);
											downloadTasks.remove(currentUrl);
										}
									}
									downloadThread.quit();
									downloadThread = null;
									break;
								// Saves any reported progress, cancels and restarts from it.
								// networkPaused is left true, so a later error event does not fail
								// the player and a reconnect restarts again.
								case 3:
									if (finalTask != null) {
										if (msg.arg1 > 0) {
											finalTask.startPoint = msg.arg1;
										}
										if (msg.arg2 > 0) {
											finalTask.fileSize = msg.arg2;
										}
										DownloadFileUtil.cancelDownload(finalTask.flag);
										Log.d("imusic-serveice", "DownloadPause reDownload...");
										DownloadPlay.downloadMusic(finalTask.context, finalTask.player, finalTask.url);
										networkPaused = true;
									}
									break;
	
								default:
									break;
							}
						}
					}
				});
	}
	
	public static void cancel(String url) {
		synchronized (downloadTasks) {
			DownloadPlayTask task = downloadTasks.get(url);
			if (task != null && !TextUtils.isEmpty(task.flag)) {
				DownloadFileUtil.cancelDownload(task.flag);
				downloadTasks.remove(url);
			}
		}
	}
	
	/**
	 * The path is the cache directory plus the MD5 of the URL, stored on the task so repeated
	 * calls return the same path. The call creates a map entry for a URL not yet seen.
	 */
	public static String getCacheFile(Context context, String url) {
		DownloadPlayTask task;
		if (downloadTasks.containsKey(url)) {
			task = downloadTasks.get(url);
		} else {
			task = new DownloadPlayTask();
		}
		if (TextUtils.isEmpty(task.cacheFileFullPath)) {
			task.cacheFileFullPath = getMusicCacheDir(context) + MD5Util.getMD5String(url);
			downloadTasks.put(url, task);
		}
		return task.cacheFileFullPath;
	}
}
