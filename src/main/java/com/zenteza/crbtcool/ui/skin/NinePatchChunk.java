/*
 * Reads only the content padding: after skipping the 12-byte header it takes four native-order
 * ints as left, right, top and bottom, so data shorter than 28 bytes throws
 * BufferUnderflowException.
 */
package com.zenteza.crbtcool.ui.skin;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 解析 Bitmap.getNinePatchChunk() 返回的 9-patch 数据块(Res_png_9patch)，取出内容边距，
 * 供 NinePatchDrawable 使用
 */
public class NinePatchChunk {

	public final Rect mPaddings = new Rect();

	public static NinePatchChunk deserialize(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		NinePatchChunk chunk = new NinePatchChunk();
		// wasDeserialized、numXDivs、numYDivs、numColors 各 1 字节，xDivsOffset、yDivsOffset 各 4 字节
		buffer.position(12);
		chunk.mPaddings.left = buffer.getInt();
		chunk.mPaddings.right = buffer.getInt();
		chunk.mPaddings.top = buffer.getInt();
		chunk.mPaddings.bottom = buffer.getInt();
		return chunk;
	}
}
