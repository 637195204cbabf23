/*
 * Fetches remote data through HttpClient in several ways: synchronously into a file, a Bitmap or a
 * String; on a new thread per request with listener callbacks; or through a per-Context queue
 * drained by one DownloadListThread. The queue lives in the lazily created DownloadTaskManager
 * singleton, whose maps are shared between callers and worker threads, and whose list and state
 * methods are synchronized. asyncDownLoadInList adds a task or attaches a listener to a matching
 * one, and starts a worker only when that context has no state or is FINISHED.
 * asyncDownWithExtraCache sits on top: it maps a URL to an MD5-named file, returns a cached image
 * whose bounds decode, and otherwise queues the download. DownFileListener's notify methods move
 * callbacks onto the main looper when called from another thread.
 */
package com.telmerex.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.R;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.net.client.HttpClient;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

// 下载图片及相关的方法
public class HttpDownloader {

	/**
	 * 第一步: 获取URL的输出流 第二步: 创建文件夹:文件 第三步: 将输出流写入文件 使用方法：
	 * downFile("http://10.0.2.2:8080/examples/a.txt", "txts/", "a.txt"); 参数说明
	 * urlStr 下载路径 path 要保存到的相对路径(基于sdcard) fileName
	 * 保存到path文件夹下的文件名(xxx.class,xxx.txt...)
	 */
	/**
	 * 0 下载成功, 1 文件已存在, -1 下载失败
	 **/
	public static int downFile(String urlStr, String path, String fileName) {
		// Starts at -1 so an exception, or a null file from writeFromInput, reports failure.
		int returnVal = -1;
		Log.d("//", "////  downFile url:" + urlStr + " pach:" + path + " fileName:" + fileName);
		InputStream inputStream = null;
		try {
			// An existing target file returns 1 without any network access, so it is never
			// overwritten.
			if (!FileUtils.isSDFileExist(path + fileName)) {
				inputStream = getInputStreamFromURL(urlStr);
				File localFile = FileUtils.writeFromInput(path, fileName, inputStream);

				if (localFile != null) {
					returnVal = 0;
				}
			} else {
				returnVal = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return returnVal;
	}

	/**
	 * 根据URL下载图片(文件)
	 * 
	 * @param url
	 * @return
	 */
	public static Bitmap downBitmap(String url) {
		// A blank URL returns null without connecting; a network failure, or data BitmapFactory
		// cannot decode, also yields null.
		Bitmap bitmap = null;
		if (url == null || url.trim().length() == 0)
			return null;

		try {
			InputStream inputStream = getInputStreamFromURL(url);
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 根据URL下载文件(文件)
	 * 
	 * @param urlStr
	 * @return
	 */
	public static String download(String urlStr) {
		// Lines are appended without separators, because readLine strips terminators; on any
		// failure the result holds what was read so far.
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		try {
			HttpClient httpClient = new HttpClient();
			httpClient.connect(urlStr);

			// Only statuses from 1 to 399 get a reader; any other status ends with an empty
			// result.
			if (httpClient.getStatusCode() < 400 && httpClient.getStatusCode() > 0) {
				buffer = new BufferedReader(new InputStreamReader(httpClient.getDataInputStream()));
			}
			while ((line = buffer.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (buffer != null) {
					buffer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the open data stream, leaving its connection for the caller to close, or null when
	 * connecting failed.
	 */
	public static InputStream getInputStreamFromURL(String urlStr) {
		HttpClient httpClient = null;
		DataInputStream buffer = null;
		try {
			httpClient = new HttpClient();
			httpClient.connect(urlStr);
			buffer = httpClient.getDataInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Disconnects only when no stream was obtained, so a returned stream keeps its
			// connection open.
			if (httpClient != null && buffer == null) {
				httpClient.disconnect();
			}
		}
		return buffer;
	}

	/**
	 * 异步下载图片
	 */
	public interface DownBitmapListener {
		public void onError(String url, int error);

		public void onFinish(String url, Bitmap bitmap);
	}

	/**
	 * The listener is required; onFinish runs on the new background thread, not the UI thread, and
	 * receives null on failure, since this method never calls onError.
	 */
	public static void asyncDownBitmap(final String url, final DownBitmapListener downBitmapListener) {
		if (downBitmapListener == null)
			throw new NullPointerException("the downBitmapListener can't be null");

		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("//", "////////////// start download image url:" + url);
				Bitmap bitmap = HttpDownloader.downBitmap(url);
				downBitmapListener.onFinish(url, bitmap);
				Log.d("//", "////////////// finied download image url:" + url);
			}
		}).start();
	}

	/**
	 * 异步下载文件
	 */
	public static abstract class DownFileListener {
		/**
		 * Supplies the main looper for uiHandler, so it must be non-null before the first notify
		 * call from a background thread.
		 */
		public Context context;

		public DownFileListener(Context context) {
			this.context = context;
		}

		/**
		 * Created lazily on first use by getUiHandler and reused afterwards.
		 */
		private Handler uiHandler = null;

		private Handler getUiHandler() {
			if (uiHandler == null)
				uiHandler = new Handler(context.getMainLooper());
			return uiHandler;
		}

		protected abstract void onError(String url, String filePath);

		protected abstract void onFinished(String url, String filePath);

		/**
		 * Return true to ask the download to stop.
		 */
		protected abstract boolean onProgress(String url, long total, long current);

		/**
		 * Holds the last value returned by onProgress through notifyOnProgress;
		 * DownloadTask.onProgress reads it, and when the call was posted, the read sees the value
		 * from an earlier progress call.
		 */
		private boolean isBreakDownload = false;

		/**
		 * Runs the callback directly on the main thread; otherwise it is posted to the main
		 * looper.
		 */
		public void notifyOnError(final String url, final String filePath) {
			if (isRunningInUI()) {
				onError(url, filePath);
			} else {
				getUiHandler().post(new Runnable() {
					@Override
					public void run() {
						onError(url, filePath);
					}
				});
			}
		}

		public void notifyOnFinished(final String url, final String filePath) {

			if (isRunningInUI()) {
				onFinished(url, filePath);
			} else {
				getUiHandler().post(new Runnable() {
					@Override
					public void run() {
						onFinished(url, filePath);
					}
				});
			}
		}

		public void notifyOnProgress(final String url, final long total, final long current) {
			if (isRunningInUI()) {
				isBreakDownload = onProgress(url, total, current);
			} else {
				getUiHandler().post(new Runnable() {
					@Override
					public void run() {
						isBreakDownload = onProgress(url, total, current);
					}
				});
			}
		}

		/**
		 * Compares the current thread's id with the main looper thread's id.
		 */
		private boolean isRunningInUI() {
			return (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId());
		}

		/**
		 * Always posts, even on the main thread, so the runnable runs after the current message.
		 */
		public void runOnUIThread(Runnable runnable) {
			getUiHandler().post(runnable);
		}
	}

	/**
	 * 异步下载文件 downLoadListener 可以监听下载进度
	 * 
	 * @param urlStr
	 * @param filePath
	 * @param downLoadListener
	 */
	public static void asyncDownLoadFile(final String urlStr, final String filePath, final DownFileListener downLoadListener) {
		// The listener is required; its callbacks here run on the download thread, not through the
		// notify methods.
		if (downLoadListener == null)
			throw new NullPointerException("the downLoadListener param can't be null");

		Log.d("//", "//// asyncDownLoadFile url:" + urlStr + " filePath:" + filePath);
		new Thread(new Runnable() {

			// Wraps onError so an exception thrown by the listener cannot escape the thread.
			private void notifyOnError() {
				if (downLoadListener == null)
					return;
				try {
					downLoadListener.onError(urlStr, filePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void run() {
				OutputStream os = null;
				HttpClient httpClient = null;
				InputStream is = null;
				File file = null;
				try {
					// Any existing file is deleted before connecting, so a failed download leaves
					// no old copy behind.
					File oldFile = new File(filePath);
					if (oldFile.exists()) {
						new File(filePath).delete();
					}

					httpClient = new HttpClient();
					httpClient.connect(urlStr);
					// Statuses below 0 or above 400 are reported as errors and the thread ends.
					if (httpClient.getStatusCode() < 0 || httpClient.getStatusCode() > 400) {
						notifyOnError();
						return;
					}

					// The content length is passed unchanged to onProgress as the total.
					long total = httpClient.getContentLength();
					is = httpClient.getDataInputStream();
					file = FileUtils.createFile(filePath);
					os = new FileOutputStream(file);
					byte[] buffer = new byte[1024 * 4];
					int ch = -1;
					int current = 0;
					boolean loadContinue = true;
					// The read runs before loadContinue is checked, so after onProgress returns
					// true one more chunk is read but not written.
					while ((ch = is.read(buffer)) > 0 && loadContinue) {
						os.write(buffer, 0, ch);
						current += ch;
						loadContinue = !downLoadListener.onProgress(urlStr, total, current);
						Log.d("//", "//// getView asyncDownLoadFile url:" + urlStr + " loadContinue:" + loadContinue + " current:" + current + " total:" + total);
					}

					os.flush();
					// A missing or empty file is reported as an error; otherwise onFinished gets
					// the file's path.
					if (!file.exists() || file.length() <= 0) {
						notifyOnError();
					} else {
						try {
							downLoadListener.onFinished(urlStr, file.toString());
						} catch (Exception e) {

							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					// After reporting the error, the partial file is deleted.
					e.printStackTrace();
					notifyOnError();
					if (file != null) {
						file.delete();
					}
				} finally {
					// Closes the output file, then disconnects, then closes the input stream.
					try {
						if (os != null) {
							os.close();
						}

						if (httpClient != null) {
							httpClient.disconnect();
						}

						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/********************************************* 队列下载文件 ******************************************/
	public static class DownloadTask {
		public String strUrl;
		public String filePath;
		public Context context;

		/**
		 * asyncDownLoadInList sets this to a CopyOnWriteArrayList, so listeners can be added while
		 * the worker iterates.
		 */
		public List<DownFileListener> listeners;

		public void onFinished(File file) {
			if (listeners != null && listeners.size() > 0) {
				for (DownFileListener downFileListener : listeners) {
					downFileListener.notifyOnFinished(strUrl, file.toString());
				}
			}
		}

		public void onError() {
			if (listeners != null && listeners.size() > 0) {
				for (DownFileListener downFileListener : listeners) {
					downFileListener.notifyOnError(strUrl, filePath);
				}
			}
		}

		/**
		 * Returns true if any listener's isBreakDownload is set after notifying it; every listener
		 * is still notified even once one asked to stop.
		 */
		public boolean onProgress(long total, long current) {
			boolean isBreak = false;
			if (listeners != null && listeners.size() > 0) {
				for (DownFileListener downFileListener : listeners) {
					downFileListener.notifyOnProgress(strUrl, total, current);
					isBreak = isBreak || downFileListener.isBreakDownload;
				}
			}
			return isBreak;
		}

	}

	/**
	 * One worker per context drains that context's queue in insertion order.
	 */
	public static class DownloadListThread extends Thread {

		private DownloadTaskManager taskManager;
		private Context context;

		public DownloadListThread(Context context, String from) {
			this.context = context;
			taskManager = DownloadTaskManager.getInstance();
		}

		/**
		 * Notifies the listeners first, then deletes the partial file at the task's path.
		 */
		private void onError(DownloadTask task) {
			task.onError();
			File file = new File(task.filePath);
			Log.d("//", "//// asyncDownWithExtraCache DownloadListThread onError");
			if (file.exists()) {
				file.delete();
			}
		}

		@Override
		public void run() {
			// RUNNING makes isDownloadTaskRunning true, so later asyncDownLoadInList calls only
			// queue tasks for this worker.
			taskManager.setDownloadTaskState(context, DownloadTaskManager.STATE_RUNNING);
			// getNextTask peeks without removing, so the task stays findable by hasInTaskList
			// during its download and late listeners join it.
			DownloadTask task = taskManager.getNextTask(context);
			while (task != null) {
				Log.d("//", "//// asyncDownWithExtraCache DownloadListThread task.strUrl:" + task.strUrl);
				OutputStream os = null;
				HttpClient httpClient = null;
				InputStream is = null;
				File file = null;
				try {
					httpClient = new HttpClient();
					httpClient.connect(task.strUrl);
					// Removes the failed task and takes the next one directly, since continue
					// skips the removal at the loop's end.
					if (httpClient.getStatusCode() < 0 || httpClient.getStatusCode() > 400) {
						onError(task);
						taskManager.removeTask(task);
						task = taskManager.getNextTask(context);
						continue;
					}

					long total = httpClient.getContentLength();

					file = new File(task.filePath);

					// An existing file whose length equals the content length is reused without
					// downloading; with Content-Length 2048 and a 2048-byte file, onFinished fires
					// at once, while an unknown length of -1 never matches.
					if (file.exists() && file.length() == total) {
						task.onFinished(file);
					} else {
						file = FileUtils.createFile(task.filePath);
						is = httpClient.getDataInputStream();
						os = new FileOutputStream(file);
						byte[] buffer = new byte[1024 * 4];
						int ch = -1;
						int current = 0;
						boolean loadContinue = true;

						while ((ch = is.read(buffer)) > 0 && loadContinue) {
							os.write(buffer, 0, ch);
							current += ch;
							loadContinue = !task.onProgress(total, current);
						}
						os.flush();
						// The output stream is closed here; the finally block closes only the
						// input stream and the connection.
						os.close();

						// A stop request, a known total that differs from the bytes written, or an
						// empty file counts as failure; for example, a total of 10000 with 8192
						// bytes received calls onError, which deletes the file, while a total of
						// -1 skips the count check.
						if (!loadContinue || (total >= 0 && current != total) || !file.exists() || file.length() <= 0) {
							onError(task);
						} else {
							task.onFinished(file);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					onError(task);
					if (file != null) {
						file.delete();
					}
				} finally {
					try {
						if (is != null) {
							is.close();
						}

						if (httpClient != null) {
							httpClient.disconnect();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				// Each task leaves the queue after it is processed, whatever the outcome.
				taskManager.removeTask(task);
				task = taskManager.getNextTask(context);
			}

			// FINISHED lets the next asyncDownLoadInList call for this context start a new worker.
			taskManager.setDownloadTaskState(context, DownloadTaskManager.STATE_FINISHED);
		}
	}

	public static class DownloadTaskManager {
		/**
		 * Created lazily by getInstance.
		 */
		private static DownloadTaskManager mDownloadTask = null;
		/**
		 * Pending tasks per Context; each list's head is the task being processed.
		 */
		private Map<Context, List<DownloadTask>> mTaskList = new HashMap<Context, List<DownloadTask>>();
		/**
		 * Last state per Context; entries are overwritten, never removed.
		 */
		private Map<Context, Integer> mTaskState = new HashMap<Context, Integer>();

		public static final int STATE_PREPARE = 1;
		public static final int STATE_RUNNING = 2;
		public static final int STATE_FINISHED = 3;

		public static final DownloadTaskManager getInstance() {
			if (mDownloadTask == null)
				mDownloadTask = new DownloadTaskManager();
			return mDownloadTask;
		}

		/**
		 * Drops the lists of null keys and finishing Activities, discarding their queued tasks;
		 * keys are collected first and removed afterwards so the map is not changed during
		 * iteration.
		 */
		private void tidyTaskList() {
			Set<Context> keys = mTaskList.keySet();
			Context tmpKey;
			List<Context> emptyKey = null;
			for (Iterator<Context> it = keys.iterator(); it.hasNext();) {
				tmpKey = it.next();

				if (tmpKey == null || (tmpKey instanceof Activity && ((Activity) tmpKey).isFinishing())) {
					Log.e("//", "//// DownloadTaskManager ctx is null,clean the task list .ctx:" + tmpKey);
					if (emptyKey == null)
						emptyKey = new ArrayList<Context>();
					emptyKey.add(tmpKey);
				}
			}

			if (emptyKey != null && emptyKey.size() > 0) {
				for (Context context : emptyKey) {
					mTaskList.remove(context);
				}
			}
		}

		/**
		 * Tasks without a context are dropped with only a log entry.
		 */
		public synchronized void addTask(DownloadTask task) {
			if (task.context == null) {
				Log.i("imusic", "asyncDownLoadInList addTask failure context is null");
				return;
			}
			List<DownloadTask> list = mTaskList.get(task.context);
			if (list == null) {
				list = new ArrayList<DownloadTask>();
				list.add(task);
				mTaskList.put(task.context, list);
			} else {
				list.add(task);
			}
		}

		/**
		 * Returns the head without removing it; it is null for a null context, an empty list, or a
		 * list removed by tidyTaskList.
		 */
		public synchronized DownloadTask getNextTask(Context context) {
			if (context == null)
				return null;

			tidyTaskList();

			List<DownloadTask> list = mTaskList.get(context);
			if (list != null && list.size() > 0) {
				return list.get(0);
			}
			return null;
		}

		/**
		 * A match needs both the URL and the path, so the same URL saved to two paths gives two
		 * tasks.
		 */
		public synchronized DownloadTask hasInTaskList(Context context, String url, String filepath) {
			List<DownloadTask> list = mTaskList.get(context);
			if (list == null || list.size() <= 0) {
				return null;
			}

			for (DownloadTask downloadTask : list) {
				if (downloadTask.strUrl.equals(url) && downloadTask.filePath.equals(filepath)) {
					return downloadTask;
				}
			}
			return null;
		}

		/**
		 * Both PREPARE and RUNNING count as running; no recorded state counts as idle.
		 */
		public synchronized boolean isDownloadTaskRunning(Context context) {
			Integer state = mTaskState.get(context);
			return (state != null && state != DownloadTaskManager.STATE_FINISHED);
		}

		public synchronized void removeTask(DownloadTask task) {
			if (task != null && task.context != null && mTaskList.get(task.context) != null)
				mTaskList.get(task.context).remove(task);
		}

		public synchronized void setDownloadTaskState(Context context, int state) {
			mTaskState.put(context, state);
		}
	}

	/**
	 * Two calls with the same URL and path while a worker runs yield one task with two listeners,
	 * both notified on completion.
	 */
	public static void asyncDownLoadInList(Context context, final String strUrl, final String filePath, final DownFileListener listener) {
		if (listener == null)
			throw new NullPointerException("the downLoadListener param can't be null");

		DownloadTaskManager tm = DownloadTaskManager.getInstance();

		DownloadTask lastTask = tm.hasInTaskList(context, strUrl, filePath);

		if (lastTask == null) {
			DownloadTask task = new DownloadTask();
			task.context = context;
			task.strUrl = strUrl;
			task.filePath = filePath;
			// The copy-on-write list lets the worker iterate while another listener is added.
			task.listeners = new CopyOnWriteArrayList<HttpDownloader.DownFileListener>();
			task.listeners.add(listener);
			tm.addTask(task);
		} else {
			if (lastTask.listeners == null)
				lastTask.listeners = new CopyOnWriteArrayList<HttpDownloader.DownFileListener>();
			lastTask.listeners.add(listener);
		}

		// An active worker will reach the new task through getNextTask, so none is started.
		if (tm.isDownloadTaskRunning(context)) {
			Log.d("//", "//// asyncDownLoadInList isDownloadTaskRunning return");
			return;

		}

		// PREPARE is set before the thread starts, so a call arriving before run() does not start
		// a second worker.
		tm.setDownloadTaskState(context, DownloadTaskManager.STATE_PREPARE);
		new DownloadListThread(context, "asyncDownLoadInList").start();
	}

	/**
	 * 带有额外的缓存处理
	 * 
	 * @param context
	 * @param url
	 * @param downFileListener
	 */
	public static void asyncDownWithExtraCache(final Context context, final String url, final DownFileListener downFileListener) {
		Log.d("//", "//// asyncDownWithExtraCache start... url:" + url);

		// An empty URL calls onFinished synchronously with a null path.
		if (TextUtils.isEmpty(url)) {
			downFileListener.onFinished(url, null);
		} else {
			String filePath = null;
			// External storage is used only with an SD card and more than 50 MB free; otherwise
			// the internal cache directory is used with no cache check.
			if (isUseCache(context)) {
				String name = getCacheName(url);
				String relativeCacheDirPath = context.getResources().getString(R.string.image_cache_path);

				if (relativeCacheDirPath.startsWith("sdcard")) {
					// Strips the six-character sdcard prefix; for example, sdcard/cache/img
					// becomes /cache/img, and then /cache/img/ below.
					relativeCacheDirPath = relativeCacheDirPath.substring(6, relativeCacheDirPath.length());
				}

				if (!relativeCacheDirPath.endsWith("/")) {
					relativeCacheDirPath += "/";
				}
				filePath = Environment.getExternalStorageDirectory().toString() + relativeCacheDirPath + name;

				// 检查缓存
				File file = new File(filePath);
				if (file.exists()) {
					// 只解码尺寸，判断缓存图片是否有效
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes only the dimensions, so no pixel memory is allocated for the check.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, options);

					if (options.outHeight <= 0 || options.outWidth <= 0) {
						// An undecodable file is deleted only when older than 30 seconds; in
						// either case the code goes on to queue a download.
						if (System.currentTimeMillis() - file.lastModified() > 30 * 1000) {
							Log.w("HttpDownLoader", "get cache file(" + filePath + ") failed,so clear the cache file,it's will download form server again");
							file.delete();

						}
					} else {

						// A valid cached image finishes synchronously on the caller's thread with
						// no network access.
						if (downFileListener != null) {
							downFileListener.onFinished(url, file.toString());
						}
						Log.d("//", "//// asyncDownWithExtraCache get form cache url:" + url + " filePath:" + filePath);
						return;
					}
				}
			} else {
				filePath = context.getCacheDir().getPath() + getCacheName(url);
			}

			if (TextUtils.isEmpty(filePath)) {
				Log.e("HttpDownloader", "//// asyncDownWithExtraCache error,can't ceate the temp file url:" + url + " filePath:" + filePath);
				if (downFileListener != null) {
					downFileListener.onError(url, filePath);
				}
			} else {
				// 加入下载队列
				Log.d("//", "//// asyncDownWithExtraCache download new url:" + url + " filePath:" + filePath);
				final String finalFilePath = filePath;
				// The wrapper forwards each callback to downFileListener, which receives them on
				// the main thread through DownloadTask's notify calls.
				asyncDownLoadInList(context, url, filePath, new DownFileListener(context) {

					@Override
					public void onFinished(String strUrl, String filePath) {
						if (downFileListener != null) {
							downFileListener.onFinished(strUrl, filePath);
						}
					}

					@Override
					public void onError(String strUrl, String filePath) {
						// Deletes the file at the path computed above before passing the error on.
						File file = new File(finalFilePath);
						if (file.exists()) {
							file.delete();
						}
						if (downFileListener != null) {
							downFileListener.onError(strUrl, filePath);
						}
					}

					@Override
					public boolean onProgress(String strUrl, long total, long current) {
						if (downFileListener != null) {
							// Passes the caller's stop request back to the queue worker.
							return downFileListener.onProgress(strUrl, total, current);
						}
						return false;
					}
				});
			}
		}
	}

	private static boolean isUseCache(Context context) {
		boolean isUseCache = true;
		if (!PhoneUtil.isHaveSDCard()) {
			isUseCache = false;
		} else {
			// 50 * 1024 * 1024 = 52,428,800 bytes; free space at or below this disables the
			// external cache.
			long sizeLimit = 50 * 1024 * 1024;
			if (PhoneUtil.getAvailableExternalMemorySize() <= sizeLimit) {
				isUseCache = false;
			}
		}
		return isUseCache;
	}

	/**
	 * The same URL always gives the same MD5-based name, which makes cache hits possible; an empty
	 * URL gets a timestamp-and-random name instead.
	 */
	public static String getCacheName(String url) {
		String name = null;
		if (!TextUtils.isEmpty(url)) {
			name = md5(url);
		}
		if (TextUtils.isEmpty(name)) {
			name = System.currentTimeMillis() + "_" + Math.abs(new Random().nextInt()) + ".temp";
		} else {
			name = name + ".temp";
		}
		Log.d("//", "//// getCacheName name:" + name);
		return name;
	}

	/**
	 * Returns the MD5 of the string's UTF-8 bytes as 32 lowercase hex characters.
	 */
	public static String md5(String string) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Pads single-digit values, so the byte 0x0A becomes 0a, not a.
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}

		return hex.toString();
	}
}
