/*
 * A node in a tree of elements drawn onto one shared Canvas. Each node holds a position, an anchor
 * that offsets its top-left corner, a size and an ordered child list. Subclasses implement tick to
 * update state from elapsed milliseconds and draw to paint. The enter methods recurse parent
 * first, then through the children in list order, so children paint over their parent. The
 * controller reference is pushed down the tree when set and copied to a child when it is added.
 */
package com.telmerex.view;

import android.content.Context;
import android.graphics.Canvas;

import java.util.ArrayList;

public abstract class DrawableView {
    Context context;
    /** 控件宽度 */
    public int width = 0;
    /** 控件高度 */
    public int height = 0;
    /**父控件左上角处坐标 */
    public int X, Y;
    /**
     * 中心定位点
     * 最终的左上角坐标是(X-anchorX,Y-anchorY)
     */
    public int anchorX, anchorY;

    private DrawController drawController;
    public ArrayList<DrawableView> children;
    /**
     * Time of the last enterframe call in milliseconds; 0 means there was no earlier frame.
     */
    private long lastFrameTime = 0;

    public DrawableView(Context context) {
        this.context = context;
        children = new ArrayList<DrawableView>();
    }

    /**
     * 添加子view
     * 
     * @param child
     */
    public void addChild(DrawableView child) {
        if (children != null) {
            children.add(child);
            // The child takes this node's current controller, which may still be null until
            // setDrawController reaches the tree.
            child.setDrawController(getDrawController());
        }
    }

    /**
     * tick更新完数据之后开始绘制
     */
    public abstract void draw(Canvas c);

    /**
     * 入口
     * 首先绘制自己，再绘制子view
     */
    public void enterDraw(Canvas c) {
        draw(c);
        if (children != null && children.size() != 0) {
            // A for-each loop, so changing children during a draw throws
            // ConcurrentModificationException.
            for (DrawableView drawChild : children) {
                drawChild.enterDraw(c);
            }
        }
    }

    /**
     * 刷新数据，先自己后子View
     */
    public void enterTick(int timeOffset) {
        tick(timeOffset);
        if (children != null && children.size() != 0) {
            for (DrawableView drawChild : children) {
                drawChild.enterTick(timeOffset);
            }
        }
    }

    /**
     * 入口 包括Tick和Draw sequence
     * 子View同样刷新并绘制
     * timeOffset小于0时按上一帧时间计算
     */
    public void enterframe(Canvas c, int timeOffset) {
        // A negative offset means measure it: last frame at 1000 ms and now 1040 ms gives 40. The
        // first call, or one after reset, gives 0.
        if (timeOffset < 0) {
            if (lastFrameTime > 0) {
                timeOffset = (int) (System.currentTimeMillis() - lastFrameTime);
            } else {
                timeOffset = 0;
            }
        }
        lastFrameTime = System.currentTimeMillis();
        // Unlike the controller path, which ticks the whole tree before drawing any of it, here
        // each node is ticked and drawn before its children are visited.
        tick(timeOffset);
        draw(c);
        if (children != null && children.size() != 0) {
            for (int i = 0; i < children.size(); i++) {
                DrawableView drawChild = children.get(i);
                // Children get the already resolved, non-negative offset, so their own
                // lastFrameTime is stored but not used to measure it.
                drawChild.enterframe(c, timeOffset);
            }
        }
    }

    public abstract void tick(int timeOffset);

    /**
     * @return the bottom
     */
    public int getBotton() {
        // With Y = 50, anchorY = 10 and height = 30, top is 40 and bottom is 70.
        return getTop() + height;
    }

    /**
     * @return the drawController
     */
    public DrawController getDrawController() {
        return drawController;
    }

    /**
     * @return the left
     */
    public int getLeft() {
        // The anchor shifts the box up and left: X = 100 and anchorX = 20 give left 80, and with
        // width 50, right 130.
        return X - anchorX;
    }

    /**
     * @return the right
     */
    public int getRight() {
        return getLeft() + width;
    }

    /**
     * @return the top
     */
    public int getTop() {
        return Y - anchorY;
    }

    /**
     * The base version only forwards to children; an override that skips super stops the call at
     * that node, and onDestory works the same way.
     */
    public void onCreate() {
        if (children != null && children.size() != 0) {
            for (int i = 0; i < children.size(); i++) {
                DrawableView drawChild = children.get(i);
                drawChild.onCreate();
            }
        }
    }

    public void onDestory() {
        if (children != null && children.size() != 0) {
            for (int i = 0; i < children.size(); i++) {
                DrawableView drawChild = children.get(i);
                drawChild.onDestory();
            }
        }
    }

    /**
     * 移除子view
     * 
     * @param child
     */
    public void removeChild(DrawableView child) {
        // If the child was added twice, only its first occurrence is removed.
        if (children != null && children.contains(child)) {
            children.remove(child);
        }
    }

    /**重置*/
    public void reset() {
        // Makes the next enterframe call with a negative offset start again from 0.
        lastFrameTime = 0;
        if (children != null && children.size() != 0) {
            for (int i = 0; i < children.size(); i++) {
                children.get(i).reset();
            }
        }
    }

    /**
     * @param anchorX the anchorX to set
     * @param anchorY the anchorY to set
     */
    public void setAnchor(int anchorX, int anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    /**
     * @param drawController the drawController to set
     */
    public void setDrawController(DrawController drawController) {
        this.drawController = drawController;
        // Recurses through the whole subtree, so a controller set on the root reaches every
        // descendant.
        for (DrawableView child : children) {
            child.setDrawController(drawController);
        }
    }

    public void setLayout(int x, int y, int w, int h) {
        // Position is set before size.
        setLoaction(x, y);
        setSize(w, h);
    }

    public void setLoaction(int x, int y) {
        X = x;
        Y = y;
    }

    /**
     * @param width the width to set
     * @param height the height to set
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
