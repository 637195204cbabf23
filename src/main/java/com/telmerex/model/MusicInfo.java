/*
 * Holds a music or ring entry as a table row, and decides whether it may be played by parsing the
 * flag column as JSON into a Flag. allowMusicListen requires a local, non-network path and allows
 * playing when flag is empty or unparsable. allowCRBTListen and allowRingListen deny in that same
 * case. isShow reports whether the path names an existing local file.
 */
package com.telmerex.model;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.telmerex.globalLibrary.database.annotation.Column;
import com.telmerex.globalLibrary.database.annotation.Table;
import com.telmerex.net.imusic.element.Flag;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音乐/彩铃
 */
@Table
public class MusicInfo {
	@Column
	public String album;
	@Column
	public String artist;
	@Column
	public String musicName;
	@Column
	public String path;
	@Column
	public String pinyin;
	@Column
	public boolean fromIMusic;// 是否是从IMusic下载的
	@Column
	public boolean isOnline;
	@Column
	public float size;
	@Column
	public long resID;
	@Column
	public int type;
	@Column(autoincrement=true)
    public int id;
	/**
	 * JSON text that the allow* methods parse into a Flag on every call.
	 */
	@Column
	public String flag;
	/** 是否允许听音乐*/
	public boolean allowMusicListen(){
		// Examples: an http path gives false; a local path with an empty flag gives true; a local
		// path whose listenFlag is 0 gives false.
		if (!TextUtils.isEmpty(path) && !URLUtil.isNetworkUrl(path)) {
			try {
				if (!TextUtils.isEmpty(flag)) {
					Flag flagObj = new Flag();
					flagObj.fromJSON(new JSONObject(flag));
					return flagObj.listenFlag == 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached when flag is empty or its JSON fails to parse, so local entries without
			// flags are allowed.
			return true;
		}
		return false;
	}
	/** 是否允许听彩铃*/
	public boolean allowCRBTListen(){
		try {
			if (!TextUtils.isEmpty(flag)) {
				Flag flagObj = new Flag();
				flagObj.fromJSON(new JSONObject(flag));
				return flagObj.crListenFlag == 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With no flag, or an unparsable one, ringback listening is denied.
		return false;
	}
	/** 是否允许听铃声*/
	public boolean allowRingListen(){
		try {
			if (!TextUtils.isEmpty(flag)) {
				Flag flagObj = new Flag();
				flagObj.fromJSON(new JSONObject(flag));
				return flagObj.zlListenFlag == 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Denies in the same cases as allowCRBTListen, but checks zlListenFlag instead.
		return false;
	}
	public MusicInfo() {
	}

	public boolean isShow(){
		if (!TextUtils.isEmpty(path) && !URLUtil.isNetworkUrl(path)) {
			File file = new File(path);
			// A directory at that path, or a file that is missing, gives false.
			return file.exists() && file.isFile();
		}
		return false;
	}

    @Override
    public String toString() {
        return "MusicInfo [album=" + album + ", artist=" + artist
                + ", musicName=" + musicName + ", path=" + path + ", pinyin="
                + pinyin + ", fromIMusic=" + fromIMusic + ", isOnline="
                + isOnline + ", size=" + size + ", resID=" + resID + ", type="
                + type + ", id=" + id + "]";
    }
}
