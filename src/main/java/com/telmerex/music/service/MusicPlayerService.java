/*
 * Runs playback in a bound service: the Stub returned from onBind forwards each call to one static
 * IPlayer built by PlayerManager, and the service pauses and resumes it for calls, audio focus
 * changes and a headset button. pauseReason records why playback stopped, so an automatic resume
 * applies only when the matching source caused the pause. Player events arrive on a Handler that
 * first copies them to the static handler from setHandler, then drives the start sequence: play
 * sets the data source, the end of that step triggers prepareAsync, and the end of preparing
 * triggers start.
 */
package com.telmerex.music.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.telmerex.globalLibrary.util.TelephoneListener.TelephoneMonitor;
import com.telmerex.music.IPlayer;
import com.telmerex.music.PlayerManager;
import com.telmerex.music.Status;
import com.telmerex.music.imp.MusicPlayer;
import com.telmerex.music.imp.MusicPlayerConfig;
import com.telmerex.music.imp.PlayerBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 播放音乐的服务
 */
public class MusicPlayerService extends Service{

	enum PlayPauseType {
		user, audioFocusChange, phone, none
	}

	PlayerAIDL.Stub playerBinder;
	/**
	 * Only phone and audioFocusChange are set by the pause paths; play and resumePlay reset it to
	 * none.
	 */
	PlayPauseType pauseReason = PlayPauseType.none;
	static IPlayer player;
	public static int notification_id = 0;
	public static Notification notification;
	
	/**
	 * Holds handlers registered before the player exists; the no-argument MusicPlayerAIDL
	 * constructor moves them onto the player.
	 */
	private static final List<Handler> pendingHandlers = new ArrayList<Handler>();
	private static Object audioFocusListener;
	/**
	 * Receives a copy of every player event message while set.
	 */
	static Handler handler;
	
	/**
	 * Registration is deferred while no player exists, but unregister has no such queue, so a
	 * pending handler stays queued until the player is built.
	 */
	public static void registerPlayerStatusChangeHandler(Handler handler){
		if (player!=null) {
			player.registerPlayerStatusChangeHandler(handler);
		} else if (handler!=null) {
			pendingHandlers.add(handler);
		}
	}
	
	public static void setHandler(Handler handler){
		MusicPlayerService.handler = handler;
	}
	
	public static void unregisterPlayerStatusChangeHandler(Handler handler) {
		if (player!=null) {
			player.unregisterPlayerStatusChangeHandler(handler);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return playerBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		playerBinder = new MusicPlayerAIDL();
		// The device model is stored as ua and also passed to the telephone listener below.
		MusicPlayerConfig.setConfig("ua", Build.MODEL);
		// 来电时暂停，通话结束后恢复播放
		Handler hander = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				// Codes 0 and 1 pause only if audio is playing, and tag that pause as phone.
				case 0:
				case 1:
					try {
						if (playerBinder.isPlaying()) {
							playerBinder.pause();
							pauseReason = PlayPauseType.phone;
						}
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
					break;

				// Resumes only when the phone path caused the current pause, so a pause from
				// another source stays in place.
				case 2:
					try {
						if (pauseReason == PlayPauseType.phone
								&& playerBinder.getPlayerStatus() == Status.paused) {
							playerBinder.resumePlay();
							pauseReason = PlayPauseType.none;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;

				default:
					break;
				}
			}
		};
		System.err.println("==>><<UA = " + MusicPlayerConfig.getString("ua"));
		TelephoneMonitor.registTelephoneListener(this,
				MusicPlayerConfig.getString("ua"), hander);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		TelephoneMonitor.unregisTelephoneListener(this);
		try{
			// Wrapped because the service may never have entered the foreground; play calls
			// startForeground only when a notification is set.
			stopForeground(true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	public class HeadPhoneButtonReceiver extends BroadcastReceiver {
		private MusicPlayerService service = MusicPlayerService.this;

		public HeadPhoneButtonReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (service.playerBinder != null) {
					if (service.playerBinder.isPlaying()) {
						// Saves pauseReason before pause and restores it afterwards, so any
						// earlier reason is kept.
						PlayPauseType type = pauseReason;
						service.playerBinder.pause();
						pauseReason = type;
					} else if (service.playerBinder.getPlayerStatus() == Status.paused
							&& pauseReason != PlayPauseType.phone) {
						service.playerBinder.resumePlay();
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	class MusicPlayerAIDL extends PlayerAIDL.Stub {

		private MusicPlayerService service = MusicPlayerService.this;

		/**
		 * Builds the shared player, drains the pending handlers into it and installs the event
		 * handler. It must run before the control calls, because they use player without a null
		 * check.
		 */
		public MusicPlayerAIDL() {
			player = PlayerManager.getPlayer(service, "MEDIA_PLAYER");
			if (!pendingHandlers.isEmpty()) {
				Iterator<Handler> it = pendingHandlers.iterator();
				while (it.hasNext()) {
					player.registerPlayerStatusChangeHandler(it.next());
					it.remove();
				}
			}
			player.setPlayerHandler(new Handler() {
				public void handleMessage(Message msg) {
					if (handler!=null) {
						handler.obtainMessage(msg.what, msg.obj)
						.sendToTarget();
					}
					switch (msg.what) {
					case PlayerBase.HandlerMsgCode.STATUS_ERROR:
						System.err.println("=====>>执行 " + msg.obj + " 操作失败！当前状态："
								+ player.getPlayerStatus());
						break;
					case PlayerBase.HandlerMsgCode.SET_DATASOURCE_END:
						player.prepareAsync();
						break;
					case PlayerBase.HandlerMsgCode.PREPARED_END:
						player.start();
						break;

					default:
						break;
					}
				}
			});
		}
		
		/**
		 * Wraps a supplied MediaPlayer instead, but neither drains pending handlers nor installs
		 * the event handler, so the prepare-and-start chain does not run.
		 */
		public MusicPlayerAIDL(MediaPlayer player) {
			MusicPlayerService.player = new MusicPlayer(service, player);
		}

		@Override
		public void play(String mediaUrl) {
			if (notification_id!=0&&notification!=null) {
				startForeground(notification_id, notification);
			}
			player.reset();
			player.setDataSource(mediaUrl);
			pauseReason = PlayPauseType.none;
			// Audio focus calls need API level 8. One static listener, created lazily, is shared
			// by play, resumePlay and stop, so abandonAudioFocus releases the same listener that
			// requested focus.
			if (Build.VERSION.SDK_INT >= 8) {
				AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
				if (audioFocusListener == null) {
					audioFocusListener = new MusicPlayerService.AudioFocusListener(service);
				}
				// 获取焦点
				audioManager.requestAudioFocus((OnAudioFocusChangeListener) audioFocusListener, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
			}
		}

		@Override
		public void resumePlay() {
			player.start();
			if (Build.VERSION.SDK_INT >= 8) {
				AudioManager audioManager = (AudioManager) service
						.getSystemService(Context.AUDIO_SERVICE);
				if (audioFocusListener == null) {
					audioFocusListener = new MusicPlayerService.AudioFocusListener(
							service);
				}
				audioManager.requestAudioFocus((OnAudioFocusChangeListener) audioFocusListener,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
			}
			pauseReason = PlayPauseType.none;
		}

		@Override
		public void pause() {
			player.pause();
		}

		@Override
		public void stop() {
			// Stops, resets and gives up audio focus.
			player.stop();
			player.reset();
			if (Build.VERSION.SDK_INT >= 8) {
				AudioManager audioManager = (AudioManager) service
						.getSystemService(Context.AUDIO_SERVICE);
				if (audioFocusListener == null) {
					audioFocusListener = new MusicPlayerService.AudioFocusListener(
							service);
				}
				audioManager
						.abandonAudioFocus((OnAudioFocusChangeListener) audioFocusListener);
			}
		
		}

		@Override
		public void reset() {
			player.reset();
		}

		@Override
		public String getMusicUrl() {
			return player.getMusicUrl();
		}

		@Override
		public Status getPlayerStatus() {
			// The query methods return idle, 0 or false while no player exists.
			return player!=null ? player.getPlayerStatus() : Status.idle;
		}

		@Override
		public int getDuration() {
			return player !=null ? player.getDuration() : 0;
		}

		@Override
		public int getCurrentPosition() {
			return player!=null ? player.getCurrentPosition() : 0;
		}
		
		@Override
		public int getBuffer() {
			return player==null?0:player.getBuffer();
		}
		
		@Override
		public boolean isPlaying() {
			return player != null ? player.isPlaying() : false;
		}

		@Override
		public void seekTo(int msec) {
			player.seekTo(msec);
		}

		@Override
		public void setLooping(boolean looping) {
			 player.setLooping(looping);
		}
	}

	class AudioFocusListener implements OnAudioFocusChangeListener {

		private MusicPlayerService service;

		AudioFocusListener(MusicPlayerService service) {
			this.service = service;
		}

		/**
		 * Losing focus pauses and tags the reason; regaining focus resumes only a pause caused by
		 * focus loss, except on one device model, which stays paused.
		 */
		public void onAudioFocusChange(int focusChange) {
			Log.d("musicplayerservice", "focusChange:" + focusChange);
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			case AudioManager.AUDIOFOCUS_GAIN:
				try {
					// 该机型不自动恢复播放
					if (!"Coolpad 5895".equalsIgnoreCase(Build.MODEL) && service.playerBinder.getPlayerStatus() == Status.paused
							&& service.pauseReason == PlayPauseType.audioFocusChange) {
						service.playerBinder.resumePlay();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				try {
					if (service.playerBinder.isPlaying()) {
						service.playerBinder.pause();
						service.pauseReason = PlayPauseType.audioFocusChange;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}
}
