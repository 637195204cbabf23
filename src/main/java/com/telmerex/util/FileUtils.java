/*
 * Writes streams to files on external storage: isSDFileExist and writeFromInput take paths
 * relative to the storage root, and createFile takes a full path and creates any missing folders.
 */
package com.telmerex.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SD卡文件操作
 */
public final class FileUtils {
	private FileUtils() {
	}

	private static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	/**
	 * SD卡上（相对路径）的文件是否存在
	 */
	public static boolean isSDFileExist(String fileName) {
		return new File(getSDPath() + fileName).exists();
	}

	/**
	 * 创建文件（完整路径），上级目录不存在时一并创建
	 */
	public static File createFile(String filePath) throws IOException {
		File file = new File(filePath);
		file.getParentFile().mkdirs();
		// createNewFile leaves an existing file as is, and FileOutputStream then truncates it, so
		// writeFromInput overwrites.
		file.createNewFile();
		return file;
	}

	/**
	 * 把输入流写到SD卡上的 path（相对路径）目录下的fileName文件
	 */
	public static File writeFromInput(String path, String fileName, InputStream input) throws IOException {
		// path needs a trailing slash: music/ plus a.mp3 gives <root>/music/a.mp3; input is left
		// open for the caller.
		File file = createFile(getSDPath() + path + fileName);
		OutputStream output = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} finally {
			output.close();
		}
		return file;
	}
}
