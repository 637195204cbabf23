/*
 * Wraps an Android MediaPlayer behind PlayerBase, turning its callbacks into player status changes
 * and handler messages. In download mode DownloadPlay fetches network URLs, sets the buffer
 * percentage and later points this player at the local cache file. Other paths are played
 * directly. getDuration adds two estimates for cached files: reading an AAC file with a separate
 * MediaPlayer, and, when computingTime is enabled, an MP3 frame header. stop(false) and setPlayer
 * let DownloadPlay swap the underlying MediaPlayer without cancelling its download.
 */
package com.telmerex.music.imp;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import com.telmerex.music.Status;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

public class MusicPlayer extends PlayerBase {
	/**
	 * MP3 duration estimates keyed by cache path, shared by all instances and kept across tracks.
	 */
	private static final Map<String, Integer> durationCache = new HashMap<String, Integer>();
	int buffer;
	private final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// In download mode the buffer comes from DownloadPlay's byte count, because
			// MediaPlayer only sees the local file.
			if (!isOnlineDownloadMode()) {
				buffer = percent;
			}
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp.isLooping()) {
				setPlayerStatus(Status.started);
			} else if (!isOnlineDownloadMode() || getBuffer() == 100) {
				setPlayerStatus(Status.playbackCompleted);
				sendPlayerMsg(PlayerBase.HandlerMsgCode.PLAY_END, null);
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			setPlayerStatus(Status.error);
			// Clearing listeners before returning false keeps MediaPlayer from also calling the
			// completion listener after this error.
			setListenersEnabled(false);
			sendPlayerMsg(PlayerBase.HandlerMsgCode.ERROR, null);
			return false;
		}
	};

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			setPlayerStatus(Status.prepared);
			sendPlayerMsg(PlayerBase.HandlerMsgCode.PREPARED_END, null);
		}
	};

	private final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			sendPlayerMsg(PlayerBase.HandlerMsgCode.SEEK_COMPLETE, null);
		}
	};

	private MediaPlayer player;
	private Context context;
	private String musicUrl;
	private boolean isAac = false;

	private int cachedDuration = 0;
	private boolean durationKnown = false;

	public MusicPlayer(Context context) {
		this(context, new MediaPlayer());
	}

	public MusicPlayer(Context context, MediaPlayer player) {
		this.context = context;
		this.player = player;
		setPlayerStatus(Status.idle);
		MusicPlayerConfig.initConfig(this.context);
	}

	/**
	 * Used when DownloadPlay swaps in a MediaPlayer prepared on the longer cache file. The
	 * listeners are reattached so callbacks keep reaching this wrapper.
	 */
	protected void setPlayer(MediaPlayer player) {
		this.player = player;
		setListenersEnabled(true);
	}

	protected MediaPlayer getPlayer() {
		return player;
	}

	/**
	 * 获取缓冲百分比
	 */
	@Override
	public int getBuffer() {
		return buffer;
	}

	protected void setBuffer(int percent) {
		Log.d("imusic-playerService", "setBufer:" + percent);
		buffer = percent;
	}
	
	public static String musicTimeFormat(int curr) {
		// Integer division drops milliseconds: 125400 gives min 2 and sec 5, formatted as "02:05".
		int min = curr/1000/60;
		float sec = curr/1000 - min*60;
		return String.format("%1$02d:%2$02d", min, (int)(sec+0.5));
	}

	@Override
	public int getDuration() {
		// Probes the fully cached AAC file with a throwaway MediaPlayer. The first probe stores
		// the duration and falls through to the later branches. A probe that returns the same
		// value marks it known, and later calls return it directly.
		if (getBuffer() == 100 && isAac) {
			if (durationKnown) {
				return cachedDuration;
			}
			MediaPlayer mp = new MediaPlayer();
			try {
				String cacheFile = DownloadPlay.getCacheFile(context, musicUrl);
				File f = new File(cacheFile.replaceAll("file://", ""));
				mp.setDataSource(new FileInputStream(f).getFD());
				mp.prepare();
				if (cachedDuration < 0 || cachedDuration != mp.getDuration()) {
					cachedDuration = mp.getDuration();
				} else {
					durationKnown = true;
					Log.d("imusic-playerService", "get aac duration:" + mp.getDuration());
					return mp.getDuration();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mp.release();
			}
		}
		// Estimates MP3 length from the first frame header and the bytes left after it. A failed
		// or missing read returns -1 instead of asking MediaPlayer.
		if (isOnlineDownloadMode() && "true".equalsIgnoreCase(MusicPlayerConfig.getString("computingTime"))) {
			String cacheFile = DownloadPlay.getCacheFile(context, musicUrl);
			int totalTime = -1;
			if (durationCache.containsKey(cacheFile)) {
				totalTime = durationCache.get(cacheFile);
			}
			if (totalTime <= 0) {
				File f = new File(cacheFile);
				if (f.exists()) {
					try {
						FileInputStream stream = new FileInputStream(f);
						Bitstream bitstream = new Bitstream(stream);
						Header frame = bitstream.readFrame();
						
						totalTime = (int)frame.total_ms(stream.available());
						durationCache.put(cacheFile, totalTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return totalTime;
		}
		return player.getDuration();
	}

	/**
	 * True only for http or https URLs when onlinemusic is set to download. Content URIs and local
	 * files therefore always play directly.
	 */
	final boolean isOnlineDownloadMode() {
		return (URLUtil.isNetworkUrl(musicUrl)) && ("download".equals(MusicPlayerConfig.getString("onlinemusic")));
	}

	@Override
	public String getMusicUrl() {
		return musicUrl;
	}

	@Override
	public boolean isLooping() {
		return player.isLooping();
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public byte[] getWaveformInfo() {
		return new byte[0];
	}

	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public void pause() {
		player.pause();
	}

	@Override
	public void prepare() {
		try {
			player.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			sendPlayerMsg(PlayerBase.HandlerMsgCode.STATUS_ERROR, "prepare");
		}
	}

	@Override
	public void prepareAsync() {
		try {
			player.prepareAsync();
		} catch (Exception e) {
			sendPlayerMsg(PlayerBase.HandlerMsgCode.STATUS_ERROR, "prepare");
			e.printStackTrace();
		}
	}

	@Override
	public void release() {
		// Removes the whole music cache directory, not just this track's file.
		DownloadPlay.cleanCache(context);
		player.release();
	}

	@Override
	public void reset() {
		DownloadPlay.cleanCache(context);
		player.reset();
		buffer = 0;
	}

	@Override
	public void seekTo(int msec) {
		player.seekTo(msec);
	}

	@Override
	public void setAudioStreamType(int streamType) {
		player.setAudioStreamType(streamType);
	}

	@Override
	public void setDataSource(String path) {
		// A new path invalidates the AAC duration probe. Any download for this path is cancelled
		// before it is reopened.
		cachedDuration = 0;
		durationKnown = false;
		if (path != null && path.toLowerCase().contains(".aac")) {
			isAac = true;
		} else {
			isAac = false;
		}
		DownloadPlay.cancel(path);
		setDataSource(path, true);
	}

	@Override
	public void setLooping(boolean looping) {
		player.setLooping(looping);
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		player.setVolume(leftVolume, rightVolume);
	}

	@Override
	public void start() {
		player.start();
	}

	@Override
	public void stop() {
		stop(true);
	}

	protected void setDataSource(String path, boolean isNewMusic) {
		try {
			setListenersEnabled(true);
			if (isNewMusic) {
				setBuffer(0);
				musicUrl = path;
			}
			if (path == null || path.trim().length() <= 0) {
				return;
			}
			if (path.startsWith("content://")) {
				if (getBuffer() > 0) {
					getBuffer();
				}
				player.setDataSource(context, Uri.parse(path));
				setPlayerStatus(Status.initialized);
				sendPlayerMsg(PlayerBase.HandlerMsgCode.SET_DATASOURCE_END, null);
				return;
			}
			// Tests musicUrl rather than path. For a cache file passed with isNewMusic false,
			// musicUrl is still the network URL, so the cache file is opened through a file
			// descriptor.
			if (URLUtil.isNetworkUrl(musicUrl)) {
				if (isOnlineDownloadMode() && isNewMusic) {
					DownloadPlay.downloadMusic(context, this, path);
				} else {
					if (!isOnlineDownloadMode()) {
						player.setDataSource(path);
						setPlayerStatus(Status.initialized);
						sendPlayerMsg(PlayerBase.HandlerMsgCode.SET_DATASOURCE_END, null);
					} else {
						File f = new File(path.replaceAll("file://", ""));
						FileInputStream fs = new FileInputStream(f);
						FileDescriptor fd = fs.getFD();
						player.setDataSource(fd);
						setPlayerStatus(Status.initialized);
						sendPlayerMsg(PlayerBase.HandlerMsgCode.SET_DATASOURCE_END, null);
					}
				}
			} else {
				if (!URLUtil.isNetworkUrl(musicUrl) && getBuffer() > 0
						&& getBuffer() < 100) {
					DownloadPlay.cancel(null);
				}
				File f = new File(path.replaceAll("file://", ""));
				FileInputStream fs = new FileInputStream(f);
				FileDescriptor fd = fs.getFD();
				player.setDataSource(fd);
				setPlayerStatus(Status.initialized);
				sendPlayerMsg(PlayerBase.HandlerMsgCode.SET_DATASOURCE_END, null);
				// A local file is complete, so the buffer is reported as full.
				setBuffer(100);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendPlayerMsg(PlayerBase.HandlerMsgCode.ERROR, "setDataSource");
			setPlayerStatus(Status.error);
		}
	}

	/**
	 * Disabling is used on error and stop, so a detached or swapped-out MediaPlayer cannot change
	 * this wrapper's status.
	 */
	final void setListenersEnabled(boolean enabled) {
		if (player != null) {
			if (enabled) {
				player.setOnBufferingUpdateListener(bufferingListener);
				player.setOnErrorListener(errorListener);
				player.setOnCompletionListener(completionListener);
				player.setOnPreparedListener(preparedListener);
				player.setOnSeekCompleteListener(seekListener);
			} else {
				player.setOnBufferingUpdateListener(null);
				player.setOnErrorListener(null);
				player.setOnCompletionListener(null);
				player.setOnPreparedListener(null);
				player.setOnSeekCompleteListener(null);
			}
		}
	}

	/**
	 * DownloadPlay's monitor passes false when it swaps players, so the cache file keeps growing
	 * for the replacement.
	 */
	protected void stop(boolean isCancelDownload) {
		player.stop();
		setListenersEnabled(false);
		if (isCancelDownload) {
			DownloadPlay.cancel(musicUrl);
		}
	}
}
