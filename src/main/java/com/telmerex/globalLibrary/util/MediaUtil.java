/*
 * Reads the device's external audio MediaStore into MusicInfo records and asks the system media
 * scanner to rescan the whole external storage, one folder or one file. Callers that pass a
 * Handler are added to a shared static list. A single receiver on the application context,
 * registered when the list goes from none to some, relays scanner-started and scanner-finished
 * broadcasts to those Handlers as MEDIA_SCANNER_STARTED or MEDIA_SCANNER_FINISHED messages. A
 * Handler is dropped once it gets the finished message, and the receiver is unregistered when the
 * list empties, so the next registration sets it up again.
 */
package com.telmerex.globalLibrary.util;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.actionbarsherlock.R;
import com.telmerex.model.MediaScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MediaUtil {
	/**
	 * Holds the dialog most recently created by showProgressDailogWhenBusy; each new call replaces
	 * it.
	 */
	public static ProgressDialog progressDialog = null;
	public static class MusicInfo {
		public int id;
		public String name;
		public String artist;
		public String album;
		public String path;
		public int duration;
		public long size;
		public String mimeType;
	}

	/**
	 * Passes selection, args and sort order straight to the external audio query and builds one
	 * MusicInfo per row, in cursor order; it returns an empty list when the cursor is null or has
	 * no rows.
	 */
	public static List<MusicInfo> getSystemMediaInfo(Context context, String selection, String[] selectionArgs, String sortOrder) {
		List<MusicInfo> retList = new ArrayList<MediaUtil.MusicInfo>();
		// A null projection asks for all columns, which the getColumnIndex lookups below rely on.
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, sortOrder);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					MusicInfo info = new MusicInfo();
					info.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
					info.name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
					info.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
					info.album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
					info.path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
					info.duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
					info.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
					info.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
					retList.add(info);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return retList;
	}

	
	/**
	 * Shared by every caller; a Handler added twice is stored twice and gets each message twice.
	 */
	private static List<Handler> scanMediaHandlerList = new ArrayList<Handler>();
	/**
	 * True while the relay receiver is registered; it is set under the class lock and cleared by
	 * the receiver itself.
	 */
	private static boolean isRegistScanMediaHandler = false;

	/**
	 * 注册媒体扫描状态改变的Handler
	 */
	private static synchronized void registScanMediaHandler(final Context context, Handler mediaHandler) {
		scanMediaHandlerList.add(mediaHandler);
		if (!isRegistScanMediaHandler) {
			isRegistScanMediaHandler = true;
			IntentFilter sdcardFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
			sdcardFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			// The scanner broadcasts carry a file: URI, and a filter with only actions would not
			// match intents that have data.
			sdcardFilter.addDataScheme("file");
			BroadcastReceiver sdcardListener = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (!scanMediaHandlerList.isEmpty()) {
						String action = intent.getAction();
						// On a finished broadcast every Handler is messaged and removed, so one
						// finished broadcast empties the list.
						for (Iterator iterator = scanMediaHandlerList.iterator(); iterator.hasNext();) {
							Handler handler = (Handler) iterator.next();
							if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
								handler.sendEmptyMessage(MEDIA_SCANNER_STARTED);
							} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
								handler.sendEmptyMessage(MEDIA_SCANNER_FINISHED);
								iterator.remove();
								
								if (scanMediaHandlerList.isEmpty()) {
									// Unregisters from the application context, the same one used
									// to register.
									context.getApplicationContext().unregisterReceiver(this);
									isRegistScanMediaHandler = false;
								}
							}
						}
					}
				}
			};
			if (context != null) {
				context.getApplicationContext().registerReceiver(sdcardListener, sdcardFilter);
			}
			
			// On first registration the dialog appears only if the scanner reports an external
			// scan in progress.
			boolean isScanning = isMediaScannerScanning(context);
			if (isScanning) {
				showProgressDailogWhenBusy(context);
			}
		} else {
			// With the receiver already live, the dialog is shown without checking the scanner.
			showProgressDailogWhenBusy(context);
		}
	}

	/**
	 * Values of Message.what sent to registered Handlers.
	 */
	public static final int MEDIA_SCANNER_STARTED = 0;// 媒体扫描开始
	public static final int MEDIA_SCANNER_FINISHED = 1;// 媒体扫描结束

	/**
	 * 通知系统对全盘扫描
	 */
	public static void scanMedia(Context context, Handler mediaScannerHandler) {
		if (mediaScannerHandler != null) {
			registScanMediaHandler(context, mediaScannerHandler);
		}
		// Clears every row of the external audio table before the rescan fills it again.
		context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);// 原有数据置空
		
		// 通知系统对全盘扫描
		if (context != null) {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
	}

	/**
	 * 通知系统对单文件扫描
	 */
	public static void scanMediaFile(Context context, String mediafilepath, Handler mediaScannerHandler) {
		if (mediaScannerHandler != null) {
			registScanMediaHandler(context, mediaScannerHandler);
		}
		File f = new File(mediafilepath);
		// Nothing is broadcast for a directory or a missing path, but the Handler stays
		// registered.
		if (f.isFile() && f.exists()) {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
		}
	}


	/**
	 * 通知系统对文件夹扫描
	 */
	public static void scanMediaFolder(Context context, String mediafolderpath, Handler mediaScannerHandler) {
		if (mediaScannerHandler != null) {
			registScanMediaHandler(context, mediaScannerHandler);
		}
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + mediafolderpath)));
	}

	/**
	 * 扫描文件存储到system_db_media
	 */
	public static void scanMeidaToSystemDB(Context context, String path, String mimeType) {
		if (context != null) {
			MediaScanner mediaScanner = new MediaScanner(context);
			mediaScanner.scanFile(path, mimeType);
		}
	}

	public static boolean isMediaScannerScanning(Context context) {
		boolean result = false;
		// True only when the scanner URI's "volume" column names the "external" volume.
		Cursor cursor = context.getContentResolver().query(MediaStore.getMediaScannerUri(), new String[] { "volume" }, null, null, null);
		if (null != cursor) {
			cursor.moveToFirst();
			result = "external".equals(cursor.getString(0));
			cursor.close();
		}
		return result;
	}
	
	private static void showProgressDailogWhenBusy(Context context) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.scanning));
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}
}
