/*
 * Hashes strings (as UTF-8) or bytes with MD5 and formats the 16-byte digest as 32 lowercase hex
 * digits.
 */
package com.telmerex.globalLibrary.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Util {
	private MD5Util() {
	}

	/**
	 * 字符串（UTF-8）的MD5，32位小写十六进制
	 */
	public static String getMD5String(String str) {
		try {
			return getMD5String(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Java requires UTF-8 and MD5 support, so these checked exceptions are rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 字节数组的MD5，32位小写十六进制
	 */
	public static String getMD5String(byte[] bytes) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// Each byte gives two digits, high nibble first; the 0xF mask drops sign
				// extension, so byte 0xAB yields "ab".
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
