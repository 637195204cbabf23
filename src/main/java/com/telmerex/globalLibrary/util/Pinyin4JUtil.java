/*
 * Turns Chinese text into a plain lowercase pinyin string using pinyin4j with one shared output
 * format.
 */
package com.telmerex.globalLibrary.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class Pinyin4JUtil {
	/**
	 * Shared and configured once in the static block: lowercase, no tone marks, and ü written as
	 * v.
	 */
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	private Pinyin4JUtil() {
	}

	/**
	 * 汉字转全拼（小写，无声调，多音字取第一个读音），非汉字原样保留并转小写，
	 * 供按拼音排序（pinyin asc）和 A-Z 索引使用
	 */
	public static String converterToSpell(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			// Non-Chinese characters get no readings, and a bad format combination is only logged;
			// both fall back to the lowercased character.
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (pinyins != null && pinyins.length > 0) {
				// Readings are joined without separators, so "中A" becomes "zhonga".
				sb.append(pinyins[0]);
			} else {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}
}
