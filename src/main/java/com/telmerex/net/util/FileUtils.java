/*
 * Reads a whole file into an array sized by File.length(), giving null on IOException.
 */
package com.telmerex.net.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
	private FileUtils() {
	}

	/**
	 * 读取文件全部内容，读取失败时为null
	 */
	public static byte[] readFileToBytes(File file) {
		try {
			InputStream is = new FileInputStream(file);
			try {
				byte[] data = new byte[(int) file.length()];
				int off = 0;
				int len;
				// read can return fewer bytes than asked, so this loops until the array is full or
				// the stream ends.
				while (off < data.length && (len = is.read(data, off, data.length - off)) != -1) {
					off += len;
				}
				return data;
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
