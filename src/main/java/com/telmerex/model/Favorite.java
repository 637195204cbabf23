/*
 * Holds one favorite as a row of the favorites table; toString prints only the name, online flag,
 * resID and id.
 */
package com.telmerex.model;

import com.telmerex.globalLibrary.database.annotation.Column;
import com.telmerex.globalLibrary.database.annotation.Table;

/**
 * 收藏表
 */
@Table
public class Favorite {
	@Column
	public String musicName;
	@Column
	public String flag;
	@Column
	public String songerName;
	@Column
	public String path;
	@Column
	public String pinyin;
	@Column
	public int type;
	@Column
	public boolean isOnline;
	@Column
	public long resID;
	/**
	 * Assigned by the database through autoincrement.
	 */
	@Column(autoincrement = true)
    public int id;

    @Override
	public String toString() {
		return "Favorite [musicName=" + musicName + ", isOnline="
				+ isOnline + ", resID=" + resID + ", id=" + id + "]";
	}
}
