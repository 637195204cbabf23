/*
 * Loads an image from a URL or a local path and delivers it asynchronously to a caller's Handler.
 * The message's what is STATE_SURRESS with a Drawable as obj, or STATE_ERROR with a null obj.
 * getNetworkDrawable routes each request: network URLs are cached on external storage under the
 * MD5 of the URL when an SD card is present, and otherwise downloaded into the app's internal
 * cache dir. Any other string is read as a local file path. After a cached download, a background
 * thread trims the external cache directory, and a static flag skips starting a trim while one is
 * marked as running.
 */
package com.telmerex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.actionbarsherlock.R;
import com.telmerex.globalLibrary.util.DownloadFileUtil;
import com.telmerex.globalLibrary.util.FileUtil;
import com.telmerex.globalLibrary.util.MD5Util;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.zenteza.crbtcool.ui.skin.ResManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NetworkDrawable {
	public static final int STATE_SURRESS = 0;
	public static final int STATE_ERROR = 1;

	/**
	 * Every "sdcard" substring in the configured path is replaced by the external storage root, so
	 * the path resolves to the device's actual external directory.
	 */
	private static String getCachePath(Context context) {
		String path = ResManager.getInstance(context).getString(R.string.image_cache_path);
		return path.replaceAll("sdcard", Environment.getExternalStorageDirectory().getPath());
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one; the download result is handled on that thread.
	 */
	private static void getDrawableAndCache(final Context context, String url, final String savePath, final Handler handler) {
		DownloadFileUtil.download(context, url, savePath, new Handler() {
			public void handleMessage(Message msg) {
				// Only what 1 is acted on; any other download result sends nothing to the caller
				// from this path.
				if (msg.what == 1) {
					getDrawableFromCache(savePath, handler);
					if (!clearThreadIsRun) {
						clearThreadIsRun = true;
						Thread clearThread = new Thread() {
							public void run() {
								File cacheDir = new File(getCachePath(context));
								long used = FileUtil.getFileSize(cacheDir);
								if (used >= CACHE_DIR_MAX_SIZE) {
									// delete the oldest files until the cache is back under the limit minus the clear share
									long needClearSize = used - (long) (CACHE_DIR_MAX_SIZE * CLEAR_PERCENT);
									// Example: with the 10485760-byte limit and 11534336 bytes
									// used, needClearSize is 11534336 - 4194304 = 7340032, so
									// about 7 MiB of the oldest files are removed and roughly 4
									// MiB stay.
									try {
										List<File> files = new ArrayList<File>(Arrays.asList(cacheDir.listFiles()));
										// Sorted oldest first by last-modified time, so deletion
										// starts with the least recently written files.
										Collections.sort(files, new Comparator<File>() {
											@Override
											public int compare(File lhs, File rhs) {
												return (int) (lhs.lastModified() - rhs.lastModified());
											}
										});
										long clrSize = 0;
										for (File f : files) {
											long size = FileUtil.getFileSize(f);
											// Only the bytes of files actually deleted count
											// toward the target; a failed delete just moves on to
											// the next file.
											if (f.delete()) {
												clrSize += size;
											}
											if (clrSize >= needClearSize) {
												break;
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// Reset after the trim, even when an exception was caught, so the
								// next completed download can start another trim.
								clearThreadIsRun = false;
							}
						};
						clearThread.start();
					}
				}
			}
		});
	}

	private static boolean clearThreadIsRun = false;

	private static final float CLEAR_PERCENT = 0.4f;
	/**
	 * 10 MiB; reaching it triggers a trim that leaves CLEAR_PERCENT of this size.
	 */
	private static final long CACHE_DIR_MAX_SIZE = 1024 * 1024 * 10;

	/**
	 * Decodes on the calling thread. A missing path or an undecodable file is reported as
	 * STATE_ERROR, and that also deletes the file.
	 */
	private static void getDrawableFromCache(String savePath, Handler handler) {
		Drawable d = null;
		try {
			File file = new File(savePath);
			if (file.exists() && file.isFile()) {
				d = BitmapDrawable.createFromPath(savePath);
			}
			if (d == null) {
				sendHandlerMsg(handler, STATE_ERROR, null, savePath);
			} else {
				sendHandlerMsg(handler, STATE_SURRESS, d, savePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static BitmapFactory.Options options = new BitmapFactory.Options();

	static {
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
	}

	private static void getDrawableNoCache(final Context context, String url, final Handler handler) {
		String iconPath = context.getCacheDir().getPath() + "/" + MD5Util.getMD5String(url);
		// Downloads into internal storage and handles the result on the main thread. A what of 2
		// or 3 is reported as an error, and so is any exception thrown while decoding.
		DownloadFileUtil.download(context, url, iconPath, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The path is read back from the message bundle, not taken from iconPath.
				String savepath = msg.getData().getString("savepath");
				switch (msg.what) {
					case 1:
						try {
							FileInputStream fis = new FileInputStream(savepath);
							Bitmap d = BitmapFactory.decodeStream(fis);

							if (d == null) {
								sendHandlerMsg(handler, STATE_ERROR, null, savepath);
							} else {
								sendHandlerMsg(handler, STATE_SURRESS, new BitmapDrawable(d), savepath);
							}
							fis.close();
						} catch (Exception e) {
							sendHandlerMsg(handler, STATE_ERROR, null, savepath);
							e.printStackTrace();
						}

						break;
					case 2:
					case 3:
						sendHandlerMsg(handler, STATE_ERROR, null, savepath);
						break;
				}
			}
		});
	}

	/**
	 * Sends state as the message's what and d as its obj. On error the file at savepath is
	 * deleted, so a broken cached image is downloaded again on the next request.
	 */
	private static void sendHandlerMsg(Handler handler, int state, Drawable d, String savepath) {
		if (handler != null) {
			handler.obtainMessage(state, d).sendToTarget();
		}
		if (state == 1) {
			if (FileUtil.fileExists(savepath))
				FileUtil.deleteFile(savepath);
		}
	}

	/**
	 * An empty or null url is reported as an error at once, without touching the network.
	 */
	public static void getNetworkDrawable(Context context, String url, Handler handler) {
		if (TextUtils.isEmpty(url)) {
			sendHandlerMsg(handler, STATE_ERROR, null, null);//空地址
		} else {
			if (URLUtil.isNetworkUrl(url)) { //网络地址
				if (PhoneUtil.isHaveSDCard()) {
					String path = getCachePath(context);
					String savePath = path + "/" + MD5Util.getMD5String(url);
					File file = new File(path);
					// If the cache directory does not exist yet, the download is still attempted
					// to the same target path.
					if (file.exists() && file.isDirectory()) {
						file = new File(savePath);
						if (file.exists() && file.isFile()) {
							getDrawableFromCache(savePath, handler);
						} else {
							getDrawableAndCache(context, url, savePath, handler);
						}
					} else {
						getDrawableAndCache(context, url, savePath, handler);
					}
				} else {
					getDrawableNoCache(context, url, handler);
				}
			} else {
				// Anything that is not an http or https URL is treated as a local file path.
				getDrawableFromCache(url, handler);
			}
		}
	}


}
