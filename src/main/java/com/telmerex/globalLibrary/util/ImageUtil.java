/*
 * Produces a rounded-corner copy of a bitmap.
 */
package com.telmerex.globalLibrary.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public final class ImageUtil {
	private ImageUtil() {
	}

	/**
	 * 生成圆角图片（圆角半径为短边的1/8）
	 */
	public static Bitmap createRoundBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The shader paints source pixels only inside the drawn shape, so the rounded rectangle is
		// filled and the corners stay transparent.
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The radius is an eighth of the shorter side: 400×200 gives 25.
		float radius = Math.min(w, h) / 8f;
		canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
		return output;
	}
}
