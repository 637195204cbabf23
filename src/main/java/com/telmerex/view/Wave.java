/*
 * Animates bars of random height on a transparent SurfaceView drawn above its window. A MyThread
 * started when the surface is created redraws every 500 ms and regenerates columnarTop for the
 * current width and height on each frame. surfaceDestroyed interrupts the thread and drops it, so
 * the next surfaceCreated builds a fresh one.
 */
package com.telmerex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telmerex.globalLibrary.util.NumberUtil;

import java.util.ArrayList;
import java.util.List;

public class Wave extends SurfaceView implements SurfaceHolder.Callback {
	private static final int COLUMNAR_WIDTH = 10;
	private static final int COLUMNAR_STEP = 10;
	private static final int COLUMNAR_HEIGHT_STEP = 25;
	private MyThread thread;
	private List<Integer> columnarTop = new ArrayList<Integer>();

	public Wave(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Wave(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public Wave(Context context) {
		super(context);
		init();
	}

	/**
	 * The first top is random in minY..maxY; a coin flip then keeps every later top at least 25 px
	 * below it or 25 px above it, and falls back to below when the upper limit would be 25 or
	 * less. E.g. minY 100, maxY 300 and a first top of 200 give later tops in 225..300 or in
	 * 100..175.
	 */
	private void createColumnarTop(int colunmarCount, int minY, int maxY) {
		columnarTop.clear();
		int l = minY;
		int h = maxY;
		while (columnarTop.size() < colunmarCount) {
			if (columnarTop.size() == 0) {
				int top = NumberUtil.randomInt(l, h);
				columnarTop.add(top);

				if (NumberUtil.randomInt(0, 2) == 0) {
					l = top + COLUMNAR_HEIGHT_STEP;
					h = maxY;
				} else {
					h = top - COLUMNAR_HEIGHT_STEP;
					if (h > COLUMNAR_HEIGHT_STEP) {
						l = minY;
					} else {
						l = top + COLUMNAR_HEIGHT_STEP;
						h = maxY;
					}
				}
			} else {
				int top = NumberUtil.randomInt(l, h);
				columnarTop.add(top);
			}
		}
	}

	private void init() {
		SurfaceHolder holder = getHolder();
		setZOrderOnTop(true);
		// 透明像素格式
		holder.setFormat(-2);
		holder.addCallback(this);
		thread = new MyThread(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (thread == null) {
			// A Thread can be started only once, which is why surfaceDestroyed nulls it and a new
			// one is built here.
			thread = new MyThread(getHolder());
		}
		thread.isRun = true;
		thread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if(thread!=null) {
			 thread.interrupt();
	         // The interrupt can be swallowed by the catch around sleep, so isRun is cleared as
	         // well to end the loop.
	         thread.isRun = false;
	         thread = null;
	         
		}
	}

	private class MyThread extends Thread {
		private final SurfaceHolder holder;
		public boolean isRun;

		private MyThread(SurfaceHolder holder) {
			this.holder = holder;
			this.isRun = true;
		}

		@Override
		public void run() {
			Paint p = new Paint();
			p.setColor(0xff51a2c8);

			while (!Thread.currentThread().isInterrupted() && isRun) {
				Canvas canvas = null;
				synchronized (holder) {
					try {
						canvas = holder.lockCanvas();// 锁定当前的画布，所有的绘制的动作将不会看到
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // 背景色透明
						int h = getHeight();
						// Each bar takes a 20 px slot, 10 px wide plus a 10 px gap, so a 400 px
						// wide view draws 20 bars that run from their top down to the bottom edge.
						int w = getWidth() / (COLUMNAR_WIDTH + COLUMNAR_STEP);
						createColumnarTop(w, h / 3, h);

						for (int i = 0; i < w; i++) {
							int t = columnarTop.get(i);
							int columnarL = i * (COLUMNAR_WIDTH + COLUMNAR_STEP);
							int columnarR = columnarL + COLUMNAR_WIDTH;
							Rect rect = new Rect(columnarL, t, columnarR, h);
							canvas.drawRect(rect, p);
						}

						if (isRun && !Thread.currentThread().isInterrupted()) {
							Thread.sleep(500);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (canvas != null) {
							holder.unlockCanvasAndPost(canvas);// 结束锁定画图，并提交改变。
						}
					}
				}
			}
		}
	}
}
