/*
 * Runs each download on its own DownloadThread, kept in a shared map under a random UUID flag so
 * that cancelDownload can reach it. The thread resumes through an HTTP Range header when given an
 * offset, writes with a RandomAccessFile, and reports progress and the outcome to the caller's
 * Handler. Each thread removes itself from the map when it ends.
 */
package com.telmerex.globalLibrary.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 在线程中下载文件，进度和结果发给Handler：<br>
 * what 0：下载中，1：完成，2：失败，3：中断（只在续传下载时，可从arg1处续传）；<br>
 * arg1 已下载字节数，arg2 文件总大小；getData() 中有 "url"、"savepath"、"flag"。<br>
 * 取消（cancelDownload）后不再发消息，已下载的部分保留。
 */
public final class DownloadFileUtil {
	/**
	 * A concurrent map because download threads remove themselves while callers add or cancel
	 * entries.
	 */
	private static final Map<String, DownloadThread> tasks = new ConcurrentHashMap<String, DownloadThread>();

	private DownloadFileUtil() {
	}

	/**
	 * 下载url到savePath（覆盖已有文件）
	 * @return 下载标识，用于取消
	 */
	public static String download(Context context, String url, String savePath, Handler handler) {
		return start(new DownloadThread(url, savePath, 0, 0, false, handler));
	}

	/**
	 * 从start字节处续传下载（HTTP Range），size为已知的文件总大小（未知为0）
	 * @return 下载标识，用于取消
	 */
	public static String download(Context context, String url, String savePath, long start, long size, Handler handler) {
		return start(new DownloadThread(url, savePath, start, size, true, handler));
	}

	/**
	 * 取消下载
	 */
	public static void cancelDownload(String flag) {
		// Removing before cancelling means a null, unknown or already finished flag is ignored.
		DownloadThread task = flag == null ? null : tasks.remove(flag);
		if (task != null) {
			task.cancel();
		}
	}

	private static String start(DownloadThread task) {
		tasks.put(task.flag, task);
		task.start();
		return task.flag;
	}

	private static class DownloadThread extends Thread {
		final String flag = UUID.randomUUID().toString();
		final String url;
		final String savePath;
		final boolean resumable;
		final Handler handler;
		long start;
		long total;
		volatile boolean canceled;
		volatile HttpURLConnection conn;

		DownloadThread(String url, String savePath, long start, long size, boolean resumable, Handler handler) {
			super("download_file");
			this.url = url;
			this.savePath = savePath;
			this.start = start;
			this.total = size;
			this.resumable = resumable;
			this.handler = handler;
		}

		/**
		 * Disconnecting unblocks a read that is waiting on the network, so the loop ends promptly;
		 * conn is volatile because the download thread sets it.
		 */
		void cancel() {
			canceled = true;
			HttpURLConnection c = conn;
			if (c != null) {
				c.disconnect();
			}
		}

		@Override
		public void run() {
			long done = 0;
			boolean received = false;
			RandomAccessFile out = null;
			try {
				File file = new File(savePath);
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				// 已下载的部分比记录的少时，从实际长度处续传
				start = Math.max(0, Math.min(start, file.length()));
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(30000);
				// With offset 0 no Range is sent, and the server returns the whole file.
				if (start > 0) {
					conn.setRequestProperty("Range", "bytes=" + start + "-");
				}
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
					throw new IOException("HTTP " + code + " " + url);
				}
				// 服务器不支持断点时从头下载
				done = code == HttpURLConnection.HTTP_PARTIAL ? start : 0;
				long length = conn.getContentLengthLong();
				if (length >= 0) {
					// Content length covers only this response, so after a 206 the resumed offset
					// is added: start 1000 plus length 4000 gives total 5000.
					total = done + length;
				}
				out = new RandomAccessFile(file, "rw");
				// Truncating to done drops any stale tail, and empties the file when the server
				// ignored the Range.
				out.setLength(done);
				out.seek(done);
				InputStream in = conn.getInputStream();
				byte[] buffer = new byte[8192];
				int len;
				int lastStep = -1;
				while (!canceled && (len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					received = true;
					// A message goes out only when the step changes: a percent when the total is
					// known, otherwise one per 64 KiB, e.g. done 200000 gives step 3.
					int step = total > 0 ? (int) (done * 100 / total) : (int) (done >> 16);
					if (step != lastStep) {
						lastStep = step;
						send(0, done);
					}
				}
				in.close();
				if (!canceled) {
					// A stream that ends before the expected total is reported as interrupted (3)
					// when resumable, so the caller can resume from arg1; otherwise it is reported
					// as failed.
					if (total > 0 && done < total) {
						send(resumable ? 3 : 2, done);
					} else {
						total = done;
						send(1, done);
					}
				}
			} catch (IOException e) {
				if (!canceled) {
					e.printStackTrace();
					// Interrupted needs at least one received byte; an error before that is a
					// failure even when resumable.
					send(resumable && received ? 3 : 2, done);
				}
			} finally {
				tasks.remove(flag);
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		private void send(int what, long done) {
			if (handler != null && !canceled) {
				Message msg = handler.obtainMessage(what, (int) done, (int) total);
				Bundle data = new Bundle();
				data.putString("url", url);
				data.putString("savepath", savePath);
				data.putString("flag", flag);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}
	}
}
