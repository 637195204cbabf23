/*
 * Measures and wraps text with a TextPaint: pixel widths of strings and characters, line height
 * from font metrics, and splitting a string into lines no wider than a limit.
 */
package com.telmerex.globalLibrary.util;

import android.graphics.Paint;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * 字符串按画笔绘制的宽度（像素，向上取整）
	 */
	public static int getStringWidth(TextPaint paint, String str) {
		return (int) Math.ceil(paint.measureText(str));
	}

	/**
	 * 画笔一行文字的高度
	 */
	public static double getStringHeight(TextPaint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative, so descent minus ascent gives the full glyph height without extra
		// line spacing.
		return fm.descent - fm.ascent;
	}

	/**
	 * 每个字符的绘制宽度
	 */
	public static float[] getCharacterWidth(TextPaint paint, String str) {
		float[] widths = new float[str.length()];
		paint.getTextWidths(str, widths);
		return widths;
	}

	/**
	 * 按最大宽度把字符串拆成多行，每行至少一个字符
	 */
	public static String[] splitString(TextPaint paint, String str, int maxWidth) {
		List<String> lines = new ArrayList<String>();
		int start = 0;
		while (start < str.length()) {
			// breakText may fit zero characters when one is wider than maxWidth; forcing at least
			// one keeps the loop advancing.
			int count = Math.max(1, paint.breakText(str, start, str.length(), true, maxWidth, null));
			lines.add(str.substring(start, start + count));
			start += count;
		}
		// An empty string yields one empty line instead of an empty array.
		if (lines.isEmpty()) {
			lines.add(str);
		}
		return lines.toArray(new String[lines.size()]);
	}
}
