/*
 * Renders a tree of DrawableView nodes into the bitmap held by a ViewControllable, then asks that
 * view to repaint. Drawing happens either on demand through invalidate, or from a background loop.
 * That loop ticks the whole tree with the elapsed milliseconds, draws it, then sleeps about 30 ms.
 * It runs while isRefreshThread is true and mThread still points to it, so pausing or replacing
 * the thread ends the old loop after its current sleep. delayFrameCount lets the loop stop itself
 * after a set number of frames.
 */
package com.telmerex.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

/**
 * 处理自定义控件的绘制 
 */
public class DrawController {
    public static final String TAG = "DrawController";
    /**绘制controller对应的view*/
    public DrawableView mDrawableView;
    /**刷新子线程*/
    public volatile Thread mThread;
    public Class<Thread> ThreadClass;
    public volatile boolean isRefreshThread = false;
    /**用于画子view的画布*/
    public Bitmap mCacheBitmap;
    /**用于画子view的画布*/
    public Canvas mCacheCanvas;
    public Handler uiHandler;
    private ViewControllable mView;
    /**延迟多少帧之后暂停刷新线程*/
    int delayFrameCount = 0;

    /**
     * Registering this controller on the root view also hands it to every child already attached.
     * The canvas wraps the view's cacheBitmap, which must be non-null and mutable for the Canvas
     * constructor to accept it.
     */
    public DrawController(ViewControllable c, DrawableView mView) {
        super();
        this.mView = c;
        this.mDrawableView = mView;
        mDrawableView.setDrawController(this);
        mCacheBitmap = c.cacheBitmap;
        mCacheCanvas = new Canvas(mCacheBitmap);
    }

    private void draw() {
        Log.d(TAG, "====  draw");
        try {
            // Clearing and redrawing happen while holding the lock on the view's cacheBitmap, so
            // code that synchronizes on the same bitmap never reads a half-drawn frame.
            synchronized (mView.cacheBitmap) {
                // 在该canvas上画所有的子元素
                mCacheBitmap.eraseColor(Color.TRANSPARENT);
                mDrawableView.enterDraw(mCacheCanvas);
            }
            mView.postInvalidate();
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so one failed frame does not end the refresh
            // loop.
            e.printStackTrace();
        }
    }

    /**
     * 经过delayFrame帧数后暂停刷新线程
     * 
     * @param delayFrame
     */
    public void delayPauseRefreshByFrame(int delayFrame) {
        // Counted in loop iterations: a value of 3 lets the loop draw three more frames and then
        // pause, and 0 means no automatic pause.
        delayFrameCount = delayFrame;
    }

    public ViewControllable getControlledView() {
        return mView;
    }

    /**手动刷新*/
    public void invalidate() {
        // Draws synchronously on the caller's thread, without ticking the tree.
        draw();
    }

    public void pauseRefreshThread() {
        delayFrameCount = 0;
        isRefreshThread = false;
        // Clearing mThread makes a sleeping loop fail its mThread == this check and exit; a later
        // start creates a fresh thread.
        mThread = null;
    }

    public void runOnUIThread(Runnable mRun) {
        // Without a handler the runnable is logged as dropped, never queued.
        if (mView != null && mView.getHandler() != null) {
            mView.getHandler().post(mRun);
        } else {
            Log.e(TAG, "can't run on ui thread,the original view is null");
        }
    }

    /** 非必要的不需要开启刷新线程 */
    public void startRefreshThread() {
        // Only the flag is checked, so a paused loop that is still sleeping does not block a
        // restart; the old loop exits because mThread no longer points to it.
        if (isRefreshThread) {
            Log.d(TAG, "The draw thread is running,so it will not be restart");
            return;
        } else {
            isRefreshThread = true;
            try {
                mThread = new RunThread();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mThread != null) {
                mThread.start();
            }
        }
    }

    public class RunThread extends Thread {
        @Override
        public void run() {
            int intervalTime = 0;
            long lastTime = 0;
            while (isRefreshThread && mThread == this) {
                if (mDrawableView != null) {
                    // The first frame reports 0 ms; later frames report the real gap, about 30 ms
                    // plus drawing time.
                    if (lastTime > 0) {
                        intervalTime = (int) (System.currentTimeMillis() - lastTime);
                    } else {
                        intervalTime = 0;
                    }
                    lastTime = System.currentTimeMillis();
                    mDrawableView.enterTick(intervalTime);
                    draw();
                }
                if (delayFrameCount > 0) {
                    delayFrameCount--;
                    if (delayFrameCount == 0) {
                        pauseRefreshThread();
                    }
                }
                try {
                    // 更新间隔，单位：毫秒
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
