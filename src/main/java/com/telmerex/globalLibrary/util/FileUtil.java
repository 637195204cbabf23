/*
 * Static file helpers: existence and readability checks, recursive delete, size and listing,
 * writing a UTF-8 text file, and extracting zip archives into a directory. removeDir and
 * getFileSize tell a file from a directory by whether listFiles returns null. unZip writes only
 * entries that resolve inside the target directory. IO errors in createFile and unZip are printed,
 * not thrown.
 */
package com.telmerex.globalLibrary.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtil {
	private FileUtil() {
	}

	/**
	 * 删除文件
	 * @return 文件存在且删除成功
	 */
	public static boolean deleteFile(String path) {
		// False for an empty path, a directory or a missing file, so it never deletes directories;
		// removeDir handles those.
		return fileExists(path) && new File(path).delete();
	}

	/**
	 * 删除目录及其下所有文件
	 */
	public static void removeDir(File dir) {
		// listFiles is null for a plain file, which ends the recursion. Children go first because
		// File.delete only removes empty directories.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				removeDir(f);
			}
		}
		dir.delete();
	}

	/**
	 * 文件是否存在
	 */
	public static boolean fileExists(String path) {
		return !TextUtils.isEmpty(path) && new File(path).isFile();
	}

	/**
	 * 文件是否可用（存在、可读且不为空）
	 */
	public static boolean fileAvaliable(String path) {
		return fileExists(path) && new File(path).canRead() && new File(path).length() > 0;
	}

	/**
	 * 文件大小，目录为其下所有文件大小之和
	 */
	public static long getFileSize(File file) {
		long size = 0;
		// For a file listFiles is null and its length is used; an empty directory adds nothing and
		// gives 0.
		File[] files = file.listFiles();
		if (files == null) {
			size = file.length();
		} else {
			for (File f : files) {
				size += getFileSize(f);
			}
		}
		return size;
	}

	/**
	 * 目录下（含子目录）所有文件的完整路径，目录不存在时为空列表
	 */
	public static List<String> listFilePath(String dir) {
		List<String> list = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					list.addAll(listFilePath(f.getPath()));
				} else {
					list.add(f.getPath());
				}
			}
		}
		return list;
	}

	/**
	 * 创建文件并写入文本内容（UTF-8），上级目录不存在时一并创建
	 */
	public static void createFile(String path, String content) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				os.write(content.getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解压zip文件到目录
	 */
	public static void unZip(String zipPath, String destDir) {
		try {
			unZip(new FileInputStream(zipPath), destDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解压zip流到目录（流会被关闭）
	 */
	public static void unZip(InputStream inputStream, String destDir) {
		ZipInputStream zis = new ZipInputStream(inputStream);
		try {
			File dest = new File(destDir);
			// The trailing separator stops a sibling such as dest2 from passing the prefix check
			// for dest.
			String destPath = dest.getCanonicalPath() + File.separator;
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(dest, entry.getName());
				// Entries whose names resolve outside destDir, for example through "..", are
				// skipped.
				if (!(file.getCanonicalPath() + File.separator).startsWith(destPath)) {
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// A file entry may come before its directory entry, or have none, so its parents
				// are made here.
				file.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(file);
				try {
					int len;
					// Reads until the end of the current entry; getNextEntry then moves to the
					// next one.
					while ((len = zis.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
				} finally {
					os.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				zis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
