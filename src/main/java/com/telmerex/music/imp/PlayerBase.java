/*
 * Supplies the status and messaging plumbing shared by concrete players. Each instance holds its
 * current Status and one handler for player events, while status-change listeners sit in a static
 * list shared by every instance. setPlayerStatus notifies listeners only on an actual change.
 */
package com.telmerex.music.imp;

import android.os.Handler;

import com.telmerex.music.IPlayer;
import com.telmerex.music.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放器基类
 */
public abstract class PlayerBase implements IPlayer {

	/**
	 * These values go out as msg.what through sendPlayerMsg to the handler set by
	 * setPlayerHandler.
	 */
	public final class HandlerMsgCode {

		public static final int ERROR = 0;
		public static final int PLAY_END = 1;
		public static final int SEEK_COMPLETE = 2;
		public static final int STATUS_ERROR = 3;
		public static final int SET_DATASOURCE_END = 4;
		public static final int PREPARED_END = 5;
	}

	private Handler playerHandler;
	private Status playerStatus = Status.idle;
	
	/**
	 * Because the list is static, a handler registered through one player also hears status
	 * changes from any other instance.
	 */
	private static final List<Handler> statusHandlers = new ArrayList<Handler>();

	@Override
	public Status getPlayerStatus() {
		return playerStatus;
	}
	
	@Override
	public void registerPlayerStatusChangeHandler(Handler handler) {
		if (handler != null) {
			if (!statusHandlers.contains(handler)) {
				statusHandlers.add(handler);
			}
		}
	}

	@Override
	public void sendPlayerMsg(int what, Object obj) {
		if (playerHandler != null) {
			playerHandler.obtainMessage(what, obj).sendToTarget();
		}
	}

	@Override
	public void setPlayerHandler(final Handler handler) {
		// Null is ignored, so the handler can be replaced but never cleared.
		if (handler != null)
			this.playerHandler = handler;
	}

	@Override
	public void setPlayerStatus(Status status) {
		if (playerStatus != status) {
			playerStatus = status;
			for (Handler handler:statusHandlers) {
				// The message what is the ordinal of the new Status, so listeners compare it
				// against Status values' ordinal().
				handler.obtainMessage(status.ordinal()).sendToTarget();
			}
		}
	}
	@Override
	public void unregisterPlayerStatusChangeHandler(Handler handler) {
		if (statusHandlers.contains(handler)) {
			statusHandlers.remove(handler);
		}
	}
}
