/*
 * A vertical index bar of 27 labels, "#" then A to Z, each given an equal slice of the view's
 * height. Touching or dragging over a letter highlights it and shows the letter in a centered
 * popup, which a Handler dismisses after a second. It also scrolls the attached ListView to the
 * first entry whose pinyin starts with that letter. Scrolling happens only after
 * setListViewAndPinyin, and pinyinList positions go straight to setSelection, so they must line up
 * with the list's rows.
 */
package com.telmerex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenteza.crbtcool.R;

import java.util.List;

public class PinyinNavigate extends View {
    /** 拼音列表 */
    private static final String[] CHAR_LIST = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    private static final int OVERLAY_SHOW_TIME = 1000;
    private ListView listView;
    private List<String> pinyinList;
    private RectF rectF;
    private float textHeight;
    private Paint paint;
    private PopupWindow popOverlay;
    private Drawable overlayBg;
    private float overlayTextSize = 20;
    private int bgRadius = 10;
    /**
     * Index of the highlighted label, or -1 for none.
     */
    private int choose = -1;
    private int overlayTextColor = Color.parseColor("#FFFFFF");
    private int selectBg = Color.parseColor("#FF8C00");
    private int selectTextColor = Color.parseColor("#FFFFFF");
    private int textColor = Color.parseColor("#000000");
    /**
     * Bound to the looper of the thread that creates the view. Any message dismisses the popup,
     * and message 0 is the delayed one sent by showOverlay.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (popOverlay != null && popOverlay.isShowing()) {
                popOverlay.dismiss();
                popOverlay = null;
            }
        }
    };

    public PinyinNavigate(Context context) {
        super(context);
        init(context, null);
    }

    public PinyinNavigate(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PinyinNavigate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Attribute indexes: 0 selected background, 1 selected text color, 2 text color, 3
            // corner radius, 4 overlay text color, 5 overlay text size, 6 overlay background.
            // Missing ones keep the field defaults, and a missing overlay background leaves
            // overlayBg null.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.pinyinNavigate);
            selectBg = a.getColor(0, selectBg);
            textColor = a.getColor(2, textColor);
            selectTextColor = a.getColor(1, selectTextColor);
            bgRadius = a.getInteger(3, bgRadius);
            overlayBg = a.getDrawable(6);
            overlayTextColor = a.getColor(4, overlayTextColor);
            overlayTextSize = a.getDimension(5, overlayTextSize);
            a.recycle();
        }
        rectF = new RectF();
        paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Height of one text line from the font metrics; the text size is never set, so labels are
        // measured and drawn at Paint's default size.
        textHeight = metrics.bottom - metrics.top;
    }

    /**
     * 导航
     * @param c
     */
    private void navigate(String c) {
        if (listView != null && pinyinList != null && pinyinList.size() > 0) {
            final int len = pinyinList.size();
            for (int i = 0; i < len; i++) {
                final String pinyin = pinyinList.get(i);
                // A linear scan: empty entries are skipped, and with no match the list is not
                // moved.
                if (!TextUtils.isEmpty(pinyin) && pinyin.toUpperCase().startsWith(c)) {
                    listView.setSelection(i);
                    break;
                }
            }
        }
    }

    private void showOverlay(String c) {
        // Any popup still showing is dismissed first, so only one letter is on screen.
        if (popOverlay != null) {
            if (popOverlay.isShowing()) {
                popOverlay.dismiss();
                popOverlay = null;
            }
        }
        TextView txtOverlay = new TextView(getContext());
        if (overlayBg != null) {
            txtOverlay.setBackgroundDrawable(overlayBg);
        }
        txtOverlay.setTextColor(overlayTextColor);
        txtOverlay.setTextSize(overlayTextSize);
        txtOverlay.setGravity(Gravity.CENTER);
        txtOverlay.setText(c);
        // Not focusable, so touches keep reaching this bar while the popup is up.
        popOverlay = new PopupWindow(txtOverlay, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popOverlay.showAtLocation(this.getRootView(), Gravity.CENTER, 0, 0);
        // 延迟一段时间后隐藏其显示
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, OVERLAY_SHOW_TIME);
    }

    /**
     * 关闭letter对应的显示
     */
    public void closeOverlay() {
        // Cancels the timer and dismisses the popup right away.
        mHandler.removeMessages(0);
        if (popOverlay != null && popOverlay.isShowing()) {
            popOverlay.dismiss();
            popOverlay = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning true without calling super consumes every event, so onTouchEvent and any touch
        // listener set on this view are never called.
        final int action = event.getAction();
        final float y = event.getY();
        final int oldChoose = choose;
        // Maps y to a label: height 540 and y = 65 give 65 / 540 * 27 = 3.25, truncated to 3,
        // which is "C". Points above the top or below the bottom fall outside 1 to 26 and are
        // ignored.
        final int c = (int) (y / getHeight() * CHAR_LIST.length);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Index 0, the "#" cell, is excluded by c > 0, so touching it does nothing.
                if (c > 0 && c < CHAR_LIST.length) {
                    choose = c;
                    showOverlay(CHAR_LIST[c]);
                    navigate(CHAR_LIST[c]);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only the highlight is cleared; the popup stays until its timer fires.
                choose = -1;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Acts only when the finger enters a different cell, so moves inside one cell do
                // not redo the popup and scroll.
                if (oldChoose != c) {
                    if (c > 0 && c < CHAR_LIST.length) {
                        choose = c;
                        showOverlay(CHAR_LIST[c]);
                        navigate(CHAR_LIST[c]);
                        invalidate();
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int height = getHeight();
        final int width = getWidth();
        final float singleHeight = height * 1f / CHAR_LIST.length;
        final int len = CHAR_LIST.length;
        for (int i = 0; i < len; i++) {
            final float top = i * singleHeight;
            if (i == choose) {
                paint.setColor(selectBg);
                rectF.set(0, top, width, top + singleHeight);
                // Rounded corners use bgRadius on both axes.
                canvas.drawRoundRect(rectF, bgRadius, bgRadius, paint);
                paint.setColor(selectTextColor);
                // Text is centered horizontally, and the baseline sits half a line height above
                // the cell's bottom: top 60, cell height 20 and a textHeight of 14 give y = 73.
                canvas.drawText(CHAR_LIST[i], (width - paint.measureText(CHAR_LIST[i])) / 2, top + singleHeight - textHeight / 2, paint);
            } else {
                paint.setColor(textColor);
                canvas.drawText(CHAR_LIST[i], (width - paint.measureText(CHAR_LIST[i])) / 2, top + singleHeight - textHeight / 2, paint);
            }
        }
    }

    public void setListViewAndPinyin(ListView listView, List<String> pinyinList) {
        this.listView = listView;
        this.pinyinList = pinyinList;
    }
}
