/*
 * Holds a pushed message as a table row, and provides a loader that returns every stored
 * notification ordered by id descending, with kind 8 entries moved to the front.
 */
package com.telmerex.model;

import android.content.Context;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.database.annotation.Column;
import com.telmerex.globalLibrary.database.annotation.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 消息推送
 */
@Table
public class Notification {
	/** 到期时间*/
	@Column
	public String expireDate;
	/** 内容*/
    @Column
	public String message;
    /** 资源名称*/
    @Column
	public String resName;
    /** 资源路径*/
    @Column
	public String url;
	/** 是否读取*/
    @Column
	public boolean isRead;
	/** 消息类别*/
    @Column
	public int kind;
	/** 消息Id*/
    @Column
	public int notificationId;
	/** 资源类型*/
    @Column
	public int type;
	/** 资源id*/
    @Column
    public long resID;
    @Column(autoincrement=true)
    public int id;
	@Override
	public String toString() {
		return "Notification [expireDate=" + expireDate + ", message="
				+ message + ", resName=" + resName + ", url=" + url
				+ ", isRead=" + isRead + ", kind=" + kind
				+ ", notificationId=" + notificationId + ", type=" + type
				+ ", resID=" + resID + ", id=" + id + "]";
	}
	
	public static List<Notification> getAllNotification(Context context){
		DefaultDAO dao = new DefaultDAO(context);
		// Rows are ordered by "id desc", so the newest ids come first before the regrouping below.
		List<Notification> nottifications = dao.queryToModel(Notification.class, true, null, null, "id desc");
		// 把kind为8的消息排到前面
		List<Notification> clearNotifications = new ArrayList<Notification>();
		// Removing through the iterator lets the loop remove items while it walks the list; the
		// kind 8 entries keep their id-desc order. Example: ids 5(k1), 4(k8), 3(k2), 2(k8) become
		// 4, 2, 5, 3.
		for (Iterator<Notification> iterator = nottifications.iterator(); iterator
				.hasNext();) {
			Notification notification = iterator.next();
			if (notification.kind == 8) {
				iterator.remove();
				clearNotifications.add(notification);
			}
		}
		// Inserting at index 0 puts the whole kind 8 group ahead of the remaining items.
		if (!clearNotifications.isEmpty()) {
			nottifications.addAll(0, clearNotifications);
		}
		return nottifications;
	}
}
