/*
 * Holds one download as a row of table myself_downloadInfo: source URL, save path, total and
 * downloaded size, percent and state. It implements Parcelable, writing eleven values in a fixed
 * order and reading them back in that same order.
 */
package com.telmerex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmerex.globalLibrary.database.annotation.Column;
import com.telmerex.globalLibrary.database.annotation.Table;

/** 下载信息*/
@Table(name="myself_downloadInfo")
public class DownloadInfo implements Parcelable{
	/** 歌手信息*/
	@Column
	public String artist;
	/** 下载路径*/
	@Column
	public String downloadUrl;
	/** 音乐名称*/
	@Column
	public String musicName;
	/** 保存路径*/
	@Column
	public String savePath;
	/** 文件大小*/
	@Column
	public int fileSize;
	/** 下载百分比*/
	@Column
	public int percent;
	/**
	 * Written to and read from the parcel as a long, between percent and resType.
	 */
	@Column
	public long resID;
	/** 下载类型*/
	@Column
	public int resType;
	/** 下载状态*/
	@Column
	public int state;
	/** 已经下载文件大小*/
	@Column
	public long downloadSize;
	/**
	 * Assigned by the database through autoincrement.
	 */
	@Column(autoincrement=true)
	public int id;
	@Override
	public String toString() {
		return "DownloadInfo [artist=" + artist + ", downloadUrl="
				+ downloadUrl + ", musicName=" + musicName + ", savePath="
				+ savePath + ", fileSize=" + fileSize + ", percent=" + percent
				+ ", resType=" + resType + ", state=" + state
				+ ", downloadSize=" + downloadSize + ", resID=" + resID
				+ ", id=" + id + "]";
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Builds instances from a parcel and allocates typed arrays for Android's Parcelable
	 * machinery.
	 */
	public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
		public DownloadInfo[] newArray(int size) {
			return new DownloadInfo[size];
		}

		// The order must match writeToParcel exactly; resID and downloadSize are longs, so reading
		// either as an int would shift every later field.
		public DownloadInfo createFromParcel(Parcel source) {
			DownloadInfo downloadInfo = new DownloadInfo();
			downloadInfo.artist = source.readString();
			downloadInfo.downloadUrl = source.readString();
			downloadInfo.musicName = source.readString();
			downloadInfo.savePath = source.readString();
			downloadInfo.fileSize = source.readInt();
			downloadInfo.percent = source.readInt();
			downloadInfo.resID = source.readLong();
			downloadInfo.resType = source.readInt();
			downloadInfo.state = source.readInt();
			downloadInfo.downloadSize = source.readLong();
			downloadInfo.id = source.readInt();
			return downloadInfo;
		}
	};

	/**
	 * fileSize is an int but downloadSize is a long, so the two are written with different calls.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(artist);
		dest.writeString(downloadUrl);
		dest.writeString(musicName);
		dest.writeString(savePath);
		dest.writeInt(fileSize);
		dest.writeInt(percent);
		dest.writeLong(resID);
		dest.writeInt(resType);
		dest.writeInt(state);
		dest.writeLong(downloadSize);
		dest.writeInt(id);
	}
}
