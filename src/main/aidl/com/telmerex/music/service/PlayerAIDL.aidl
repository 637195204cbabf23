package com.telmerex.music.service;

import com.telmerex.music.Status;

interface PlayerAIDL {
	void play(String mediaUrl);
	void resumePlay();
	void pause();
	void stop();
	void reset();
	String getMusicUrl();
	Status getPlayerStatus();
	int getDuration();
	int getCurrentPosition();
	int getBuffer();
	boolean isPlaying();
	void seekTo(int msec);
	void setLooping(boolean looping);
}
