/*
 * Holds a ringback tone as a database row declared by @Table/@Column, and implements Parcelable so
 * it can be passed between components. The colorRing list is stored as a Gson JSON string column;
 * getCrList and setCrList convert between that string and List<ColorRing>. writeToParcel and
 * CREATOR must handle the same fields in the same order, so a field added to one needs the same
 * change in the other.
 */
package com.telmerex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telmerex.globalLibrary.database.annotation.Column;
import com.telmerex.globalLibrary.database.annotation.Table;
import com.telmerex.net.imusic.element.ColorRing;

import java.util.List;

/** 彩铃*/
@Table
public class CRBTInfo implements Parcelable{
	/** 歌手*/
	@Column
	public String singger;
	/** 歌曲描述*/
	@Column
	public String desc;
	@Column
	public String imsi;
	/** 歌曲名称*/
	@Column
	public String name;
	/** pic*/
	@Column
	public String pic;
	@Column
	public String price;
	/** 有效期*/
	@Column
	public String validity;
	/**
	 * New instances start usable; createFromParcel overwrites this value from the parcel.
	 */
	@Column
	public boolean canUse = true;
	@Column
	public boolean isDefault;
	/** 彩铃类型*/
	@Column
	public int type;
	/** 被使用的次数*/
	@Column
	public int visitCount;
	/** 资源ID*/
	@Column
	public long resID;
	/** 彩铃ID*/
	@Column
	public String colorRingId;
	/**
	 * Assigned by the database through autoincrement.
	 */
	@Column(autoincrement=true)
	public int id;
	@Column(name="sort_index")
	public int index;//显示的顺序
	/**
	 * Holds JSON text rather than objects, so the row stays a plain string column and the list is
	 * rebuilt on each getCrList call.
	 */
	@Column
	private String crList;//colorRing列表
	public List<ColorRing> getCrList() {
		Gson gson = new Gson();
		// Parses on every call; Gson returns null when crList was never set.
		List<ColorRing> objs = gson.fromJson(crList, new TypeToken<List<ColorRing>>(){}.getType());
		return objs;
	}

	public void setCrList(List<ColorRing> crList) {
		// A null or empty list leaves the stored JSON unchanged, so this setter cannot clear an
		// existing list.
		if (crList != null && crList.size() > 0) {
			Gson gson = new Gson();
			this.crList = gson.toJson(crList);
		}
	}

	@Override
	public String toString() {
		return "CRBTInfo [colorRingId=" + colorRingId + ", desc=" + desc
				+ ", imsi=" + imsi + ", name=" + name + ", pic=" + pic
				+ ", price=" + price + ", singger=" + singger + ", validity="
				+ validity + ", canUse=" + canUse + ", isDefault=" + isDefault
				+ ", type=" + type + ", visitCount=" + visitCount + ", resID="
				+ resID + ", id=" + id + ", index=" + index + ", crList=" + crList + "]";
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so 0 is returned.
		return 0;
	}

	public static final Creator<CRBTInfo> CREATOR = new Creator<CRBTInfo>() {
		@Override
		public CRBTInfo[] newArray(int size) {
			return new CRBTInfo[size];
		}

		@Override
		public CRBTInfo createFromParcel(Parcel source) {
			// Reads in exactly the writeToParcel order; booleans come back from ints, where 1
			// means true and any other value false.
			CRBTInfo crbtInfo = new CRBTInfo();
			crbtInfo.singger = source.readString();
			crbtInfo.isDefault = source.readInt() == 1;
			crbtInfo.resID = source.readLong();
			crbtInfo.type = source.readInt();
			crbtInfo.id = source.readInt();
			crbtInfo.name = source.readString();
			crbtInfo.crList = source.readString();
			crbtInfo.desc = source.readString();
			crbtInfo.price = source.readString();
			crbtInfo.pic = source.readString();
			crbtInfo.validity = source.readString();
			crbtInfo.visitCount = source.readInt();
			crbtInfo.imsi = source.readString();
			crbtInfo.colorRingId = source.readString();
			crbtInfo.canUse = source.readInt() == 1;
			crbtInfo.index = source.readInt();
			return crbtInfo;
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes all sixteen fields, including the raw crList JSON; booleans are written as 1/0
		// ints.
		dest.writeString(singger);
		dest.writeInt (isDefault ? 1 : 0);
		dest.writeLong(resID);
		dest.writeInt(type);
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(crList);
		dest.writeString(desc);
		dest.writeString(price);
		dest.writeString(pic);
		dest.writeString(validity);
		dest.writeInt(visitCount);
		dest.writeString(imsi);
		dest.writeString(colorRingId);
		dest.writeInt(canUse ? 1 : 0);
		dest.writeInt(index);
	}
}
