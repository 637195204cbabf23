/*
 * Converts between ints and little-endian byte arrays, and draws random ints; toInt reverses
 * toByteArray for lengths up to four.
 */
package com.telmerex.globalLibrary.util;

public final class NumberUtil {
	/**
	 * 产生min - max 区间的随机整数
	 */
	public static int randomInt(int min, int max) {
		// Gives values from min up to but not including max.
		return (int) (min + (max - min) * Math.random());
	}

	/**
	 * 将int数字转换为长度为length的byte数组
	 */
	public static byte[] toByteArray(int model, int length) {
		byte[] bytes = new byte[length];
		int len = Integer.SIZE / Byte.SIZE;// 一个int有多少个byte
		for (int i = 0; i < len; i++) {
			if (i >= bytes.length) {// 如果比较长度大于bytes的长度，就不再转换了
				break;
			}
			// Byte i holds bits 8i to 8i+7, so 0x1234 with length 2 gives {0x34, 0x12}.
			bytes[i] = (byte) ((model >> i * Byte.SIZE) & 0XFF);
		}
		return bytes;
	}

	/**
	 * 将不够4位的byte数组转换成int<br>
	 * 如果输入不够4个byte，就从数组的第一个byte开始转
	 */
	public static int toInt(byte[] bytes) {
		return toInt(bytes, 0, bytes == null ? 0 : bytes.length);
	}

	/**
	 * 将不够4位的byte数组转换成int
	 */
	public static int toInt(byte[] bytes, int start, int end) {
		int result = 0;
		if (bytes != null) {
			if (bytes.length < end) {
				end = bytes.length;
			}
			for (int i = start; i < end; i++) {
				int move = (i - start) * Byte.SIZE;// 与 toByteArray 相同，低位在前
				// Masking stops sign extension, so {0x34, 0x12} rebuilds 0x1234.
				result += (bytes[i] & 0xff) << move;
			}
		}
		return result;
	}

	private NumberUtil() {
	}
}
