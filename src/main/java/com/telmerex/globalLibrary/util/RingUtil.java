/*
 * Reads and sets the device's default phone ringtone through MediaStore audio rows, matching rows
 * whose DATA column equals a file path. isDefault turns a path into the row's content URI and
 * compares it with the current default. setDefaultRing rewrites a "/sdcard/" prefix to the
 * external storage directory, flags the matching row as a ringtone and makes its URI the default.
 * The PlayModel overload tries that first and otherwise inserts a new row built from the file, the
 * model's musicName and a MediaPlayer-measured duration.
 */
package com.telmerex.globalLibrary.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.telmerex.model.PlayModel;

import java.io.File;

public final class RingUtil {

	/**
	 * 检查文档是否设置为默认铃声
	 */
	public static boolean isDefault(Context context, String filePath) {
		boolean result = false;
		// Returns false for an empty path or one with no MediaStore row.
		if (!TextUtils.isEmpty(filePath)) {
			Uri oldRingUri = null;
			Uri newRingUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			Cursor cursor = context.getContentResolver().query(newRingUri, new String[] { MediaStore.Audio.Media._ID },
					MediaStore.Audio.Media.DATA + "=?", new String[] { filePath }, null);
			if (cursor != null && cursor.moveToFirst()) {
				// The row's _ID is appended to the external audio URI to form the content URI that
				// RingtoneManager stores.
				oldRingUri = ContentUris.withAppendedId(newRingUri, cursor.getInt(0));
				cursor.close();
			}
			Uri defaultRingUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
			result = oldRingUri != null && oldRingUri.equals(defaultRingUri);
		}
		return result;
	}

	/**
	 * 设置默认的铃声
	 */
	public static boolean setDefaultRing(Context context, String filePath) {
		boolean result = false;
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String testPath = "/sdcard/";
		int index; 
		// For example, with storage at /storage/emulated/0, "/mnt/sdcard/a.mp3" finds index 4,
		// takes substring(0, 11) = "/mnt/sdcard" and yields "/storage/emulated/0/a.mp3".
		if((index=filePath.indexOf(testPath))!=-1){
			// 保留路径中"/sdcard"后面的"/"
			filePath = filePath.replace(filePath.substring(0, index+testPath.length()-1), sdcardPath);
		}
		Log.d("setRing", filePath);
		Uri oldRingUri = null;
		Uri newRingUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = context.getContentResolver().query(newRingUri, new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.DATA + "=?", new String[] { filePath }, null);
		// With no matching row this returns false and changes nothing.
		if (cursor != null && cursor.moveToFirst()) {
			// 为Media表增加ring项
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			// Matches on DATA again, so every row with this path gets flagged.
			context.getContentResolver().update(newRingUri, values, MediaStore.Audio.Media.DATA + "=?", new String[] { filePath });
			oldRingUri = ContentUris.withAppendedId(newRingUri, cursor.getInt(0));
			// 设置为默认的Ringtone
			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, oldRingUri);
			cursor.close();
			result = true;
		}
		return result;
	}

	/**
	 * 通过内容提供器将MediaPlayer的文件路径插入本地数据library中，以获得插入的Uri，再使用系统方法RingtoneManager.setActualDefaultRingtoneUri()
	 * 设置默认铃声为filePath
	 * @param filePath file in sdcard
	 */
	public static boolean setDefaultRing(Context context, String filePath, PlayModel playModel) {
		// The prefix rewrite in the two-argument method does not change this filePath, so the
		// insert below uses the path as given.
		if (setDefaultRing(context, filePath)) {
			return true;
		}
		String durationStr = "";
		try {
			File file = new File(filePath);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
			values.put(MediaStore.Audio.Media.TITLE, playModel.musicName);
			values.put(MediaStore.Audio.Media.SIZE, file.length());
			MediaPlayer player = null;
			try {
				player = new MediaPlayer();
				player.setDataSource(filePath);
				player.prepare();
				// Duration in milliseconds as a string, or "0" if MediaPlayer cannot open or
				// prepare the file; finally releases the player either way.
				durationStr += player.getDuration();
			} catch (Exception e) {
				e.printStackTrace();
				durationStr += "0";
			} finally {
				if (player != null) {
					player.release();
				}
			}
			values.put(MediaStore.Audio.Media.DURATION, durationStr);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			// getContentUriForPath chooses the internal or external audio table from the file's
			// location.
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			Uri newUri = context.getContentResolver().insert(uri, values);
			// A failed insert leaves the default ringtone unchanged.
			if (newUri == null) {
				return false;
			}
			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);// 设置默认铃声
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private RingUtil() {
	}
}
