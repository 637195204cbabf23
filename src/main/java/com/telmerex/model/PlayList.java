/*
 * Holds one song entry of a playlist as a table row, pairing a list name with a musicId stored as
 * a string.
 */
package com.telmerex.model;

import com.telmerex.globalLibrary.database.annotation.Column;
import com.telmerex.globalLibrary.database.annotation.Table;

/**
 * 播放列表歌曲表
 */
@Table
public class PlayList {
	@Column
	public String name;
	@Column
	public String musicId;
	/**
	 * Assigned by the database through autoincrement.
	 */
	@Column(autoincrement = true)
	public int id;

	@Override
	public String toString() {
		return "PlayList [id=" + id + ", name=" + name + ", musicId="
			+ musicId + "]";
	}
}
