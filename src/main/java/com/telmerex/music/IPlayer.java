/*
 * Player contract mirroring MediaPlayer's control methods, plus a tracked Status, handlers for
 * player messages and status changes, and accessors for buffer, music URL and waveform bytes.
 */
package com.telmerex.music;

import android.os.Handler;

public interface IPlayer {

	/**
	 * This Status is what the PlayerManager proxy checks before forwarding each call.
	 */
	Status getPlayerStatus();

	void setPlayerStatus(Status status);

	/*
	 * MediaPlayer原有的函数
	 */
	void setAudioStreamType(int streamType);

	int getCurrentPosition();

	boolean isPlaying();

	void pause();

	void prepare();

	void prepareAsync();

	void release();

	void reset();

	void seekTo(int msec);

	void setLooping(boolean looping);

	boolean isLooping();

	void setVolume(float leftVolume, float rightVolume);

	void start();

	int getDuration();

	void stop();

	void setDataSource(String path);

	void setPlayerHandler(Handler handle);

	void registerPlayerStatusChangeHandler(Handler handle);

	void unregisterPlayerStatusChangeHandler(Handler handle);

	void sendPlayerMsg(int what, Object msg);

	int getBuffer();

	String getMusicUrl();

	byte[] getWaveformInfo();

}
