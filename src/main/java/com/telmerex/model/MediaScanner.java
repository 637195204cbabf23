/*
 * Hands one file path and its MIME type to the system media scanner, keeping only the application
 * context and asking for no completion callback.
 */
package com.telmerex.model;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * 通知系统媒体库扫描文件
 */
public class MediaScanner {
	private final Context context;

	public MediaScanner(Context context) {
		this.context = context.getApplicationContext();
	}

	public void scanFile(String path, String mimeType) {
		MediaScannerConnection.scanFile(context, new String[] { path }, new String[] { mimeType }, null);
	}
}
