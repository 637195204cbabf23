/*
 * Gives static client-side control of MusicPlayerService. bindService starts and binds the
 * service, and once connected the returned binder is stored in playerService and the given URL
 * starts playing. Every control and query call goes through playerService, does nothing or returns
 * a default while it is null, and prints and swallows RemoteException. unbindService releases one
 * binding and clears playerService once no bindings remain.
 */
package com.telmerex.music.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.telmerex.music.Status;

import java.util.HashMap;
import java.util.Map;

public class MusicPlayerServiceManager {
	/**
	 * Shared by all bindings: the most recent connection sets it and a disconnect clears it.
	 */
	private static PlayerAIDL playerService;

	/**
	 * An activity that has a parent is replaced by that parent before binding. Flag 1 is
	 * Context.BIND_AUTO_CREATE. On success the connection is kept under the new wrapper, which is
	 * returned for unbindService; on failure null is returned. The service is started as well as
	 * bound.
	 */
	public static ContextWrapper bindService(Context context, String musicUrl) {
		ContextWrapper wrapper = null;
		if (context instanceof Activity) {
			Activity parent = ((Activity) context).getParent();
			if (parent != null) {
				context = parent;
			}
		}
		wrapper = new ContextWrapper(context);
		Intent intent = new Intent(wrapper, MusicPlayerService.class);
		wrapper.startService(intent);
		MusicPlayerServiceManager.ServiceBinder binder = new MusicPlayerServiceManager.ServiceBinder(
				musicUrl);
		if (wrapper.bindService(intent, binder, 1)) {
			wrapper.startService(intent);
			MusicPlayerServiceManager.binders.put(wrapper,
					binder);
		} else {
			wrapper = null;
		}
		return wrapper;
	}

	public static Status getPlayerStatus() {
		// Defaults to Status.end when disconnected or when the remote call fails.
		Status status = Status.end;
		try {
			if (playerService != null) 
				status = playerService.getPlayerStatus();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return status;
	}

	public static String getMusicUrl() {
		String str = null;
		try {
			if (playerService != null)
				str = playerService.getMusicUrl();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	public static int getBuffer() {
		int i = 0;
		try {
			if (playerService != null)
				i = playerService.getBuffer();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return i;
	}

	public static int getCurrentPostion() {
		// Position and duration return -1 when unavailable, whereas getBuffer returns 0.
		int i = -1;
		try {
			if (playerService != null)
				i = playerService.getCurrentPosition();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return i;
	}

	public static int getDuration() {
		int i = -1;
		try {
			if (playerService != null)
				i = playerService.getDuration();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return i;
	}

	public static void pause() {
		try {
			if (playerService != null)
				playerService.pause();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void play(String musicUrl) {
		try {
			// Null or blank URLs are ignored, which lets bindService connect without starting
			// playback.
			if ((playerService == null) || (musicUrl == null)
					|| (musicUrl.trim().length() <= 0))
				return;
			playerService.play(musicUrl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void rePlay() {
		try {
			if (playerService != null)
				playerService.resumePlay();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void registerPlayerStatusChangeHandler(Handler handler) {
		MusicPlayerService.registerPlayerStatusChangeHandler(handler);
	}
	
	public static void seekTo(int msec) {
		try {
			if (playerService != null)
				playerService.seekTo(msec);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	public static void setHandler(Handler handler) {
		MusicPlayerService.setHandler(handler);
	}

	public static void setLooping(boolean looping) {
		try {
			if (playerService != null)
				playerService.setLooping(looping);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void stop() {
		try {
			if (playerService != null)
				playerService.stop();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public static void reset() {
		try {
			if (playerService != null)
				playerService.reset();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void unbindService(ContextWrapper wrapper) {
		if (wrapper != null) {
			ServiceBinder binder = binders.remove(wrapper);
			if (binder != null)
				wrapper.unbindService(binder);
			// playerService stays set while other wrappers remain bound, but stopService is sent
			// on every unbind.
			if (binders.isEmpty())
				playerService = null;
			wrapper.stopService(new Intent(wrapper, MusicPlayerService.class));
		}
	}

	public static void unregisterPlayerStatusChangeHandler(Handler handler){
		MusicPlayerService.unregisterPlayerStatusChangeHandler(handler);
	}
	
	private final static Map<ContextWrapper, ServiceBinder> binders = new HashMap<ContextWrapper, ServiceBinder>();

	private MusicPlayerServiceManager() {}
	
	private static class ServiceBinder implements ServiceConnection {
		
		private final String musicUrl;
		
		private ServiceBinder(String musicUrl) {
			this.musicUrl = musicUrl;
		}

		public void onServiceConnected(ComponentName name,
				IBinder binder) {
			// The interface must be stored before play, since play returns early while
			// playerService is null.
			MusicPlayerServiceManager.playerService = PlayerAIDL.Stub
					.asInterface(binder);
			MusicPlayerServiceManager.play(this.musicUrl);
		}

		public void onServiceDisconnected(ComponentName name) {
			MusicPlayerServiceManager.playerService = null;
		}
	}
}
