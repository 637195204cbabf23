/*
 * Shows a single bitmap at the view's top-left corner on each draw, holding the bitmap's monitor
 * while drawing. The bitmap starts as a blank 400x400 ARGB_8888 image and can be swapped through
 * setCachaBitmap or the public field.
 */
package com.telmerex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public  class ViewControllable extends View {

	public  Bitmap cacheBitmap;

	public ViewControllable(Context context) {
		super(context);
		init();
	}

	public ViewControllable(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ViewControllable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Default surface used until setCachaBitmap replaces it.
		cacheBitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The lock is taken on whatever bitmap the field holds at this moment, so replacing the
		// field also changes the monitor used.
		synchronized (cacheBitmap) {
			canvas.drawBitmap(cacheBitmap, 0, 0, null);
		}

	}

	public void setCachaBitmap(Bitmap bitmap) {
		cacheBitmap = bitmap;
	}
}
