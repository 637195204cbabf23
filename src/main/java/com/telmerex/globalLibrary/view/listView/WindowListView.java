/*
 * A ListView that keeps only a sliding window of rows in its WindowAdapter and fetches
 * neighbouring rows when the user reaches either end. setListData seeds the window from a full
 * list. When scrolling stops at the top after a downward drag, or at the bottom, showNewData
 * requests a range from IGetNewData on an AsyncTask while a progress view sits in the header or
 * footer. onPostExecute splices the batch in, shifts firstDataIndex, trims showData back to
 * keepWindowNum windows and hands it to the adapter. Windowing applies only when keepWindowNum,
 * windowSize and the data interface are all set.
 */
package com.telmerex.globalLibrary.view.listView;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WindowListView extends ListView  {

    public interface IGetNewData {
        List<Object> getNewData(int from, int to);
    }

    /**
     * Params are from, to and a direction flag (1 for rows after the window, 0 for rows before
     * it); getNewData runs on a background thread, and the result is merged on the main thread.
     */
    private class newData extends AsyncTask<Integer, Void, List<Object>> {
        private boolean isNext;

        @Override
        protected List<Object> doInBackground(Integer... params) {
            int from = params[0];
            int to = params[1];
            int next = params[2];
            this.isNext = next == 1 ? true : false;
            return iGetNewData.getNewData(from, to);
        }

        @Override
        protected void onPostExecute(List<Object> result) {
            if (progressView != null) {
                WindowListView.this.removeFooterView(progressView);
                WindowListView.this.removeHeaderView(progressView);
            }
            if (result != null && result.size() > 0) {
                // A batch already present as a contiguous run in showData is ignored, so a
                // repeated response does not duplicate rows.
                int index = Collections.indexOfSubList(showData, result);
                if (index == -1) {
                    int dataNum = result.size() > getWindowSize() ? getWindowSize() : result.size();
                    if (isNext)
                        firstDataIndex += dataNum;
                    else
                        firstDataIndex -= dataNum;
                    // firstDataIndex moves by at most one window size and never drops below 0;
                    // e.g. with a window of 10, a 12-row batch loaded before index 5 gives 5 - 10
                    // = -5, which is clamped to 0.
                    firstDataIndex = firstDataIndex < 0 ? 0 : firstDataIndex;
                    int index2 = isNext ? showData.size() : 0;
                    showData.addAll(index2, result);
                    // An appended batch trims the same number of rows from the front, and a
                    // prepended one keeps the head and drops the tail; e.g. with keepWindowNum 3
                    // and window 10, 30 rows plus 10 appended gives 40, and offset 10 keeps rows
                    // 10 to 39.
                    List list = getListShowData(showData, isNext ? result.size() : 0);
                    showData.clear();
                    showData.addAll(list);
                    WindowAdapter adapter = getWindowAdapter();
                    if (adapter != null)
                        adapter.setData(showData);
                }
            }
        }
    }

    /**
     * Header and footer containers are added once in init; the overridden addHeaderView and
     * addFooterView place a view inside them, so each container holds one view at a time.
     */
    private LinearLayout header;
    private LinearLayout footer;

    private WindowAdapter mAdapter;
    private View progressView;
    private AbsListView.OnScrollListener mScrollListener;
    private View.OnTouchListener mTouchListener;
    /**
     * The full list from setListData; showData is the window currently given to the adapter.
     */
    private List allData = new ArrayList<>();
    private List showData = new ArrayList<>();
    private boolean scrollUp = false;
    /**
     * Index, in the full data, of the first row in showData; it is used to compute the range of
     * the next request.
     */
    private int firstDataIndex = 0;
    private IGetNewData iGetNewData;
    private int keepWindowNum = 0;
    private int visibleItemTotal = 0;
    private int windowSize = 0;

    public WindowListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private View getDefaultProgressView() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(getContext());
        TextView textView = new TextView(getContext());
        textView.setText("数据获取中...");
        linearLayout.addView(progressBar);
        linearLayout.addView(textView);
        return linearLayout;
    }

    // 从 offset 开始截取最多 keepWindowNum 个窗口的数据
    private List getListShowData(List list, int offset) {
        List listShowData = new ArrayList();
        // With windowing off, the whole list is copied.
        if (keepWindowNum > 0 && windowSize > 0 && iGetNewData != null) {
            int windowSize = getWindowSize();
            int end = keepWindowNum * windowSize + offset;
            end = end > list.size() ? list.size() : end;
            for (int i = offset; i < end; i++)
                listShowData.add(list.get(i));
        } else {
            listShowData.addAll(list);
        }
        return listShowData;
    }

    private WindowAdapter getWindowAdapter() {
        if (mAdapter != null)
            return mAdapter;
        else if (getAdapter() instanceof WindowAdapter)
            return (WindowAdapter) getAdapter();
        return null;
    }


    // 可见条目不少于保留的总条目数时，按可见条目数重新计算窗口大小
    private int getWindowSize() {
        int windowSize = this.windowSize;
        if (keepWindowNum != 0) {
            int num = keepWindowNum * this.windowSize;
            if (num <= visibleItemTotal) {
                // E.g. keepWindowNum 3, windowSize 10 and 40 visible rows: 30 <= 40, so 40 / 3
                // gives 13 by integer division, and (int)(13 + 0.5) stays 13.
                int size = visibleItemTotal / keepWindowNum;
                windowSize = (int) (size + 0.5);
            }
        }
        return windowSize;
    }

    /**
     * Checks direct children only.
     */
    private boolean hasView(ViewGroup a, View v) {
        boolean exists = false;
        if (a != null && v != null && a.getChildCount() > 0) {
            int num = a.getChildCount();
            for (int i = 0; i < num; i++) {
                if (a.getChildAt(i) == v) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }

    private void init() {
        header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER);
        // Calls super because the overrides below send header and footer views into these
        // containers.
        super.addHeaderView(header);
        footer = new LinearLayout(getContext());
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER);
        super.addFooterView(footer);

        // The list's own scroll listener; setOnScrollListener is overridden to store a user
        // listener, which this one forwards to.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int firstVisibleItem;
            private int totalItemCount;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (mScrollListener != null)
                    mScrollListener.onScrollStateChanged(absListView, i);

                // A progress view still attached to the header or footer means a load is running,
                // so no second load starts.
                if (keepWindowNum > 0 && windowSize > 0 && iGetNewData != null && (progressView == null || progressView.getParent() == null)) {
                    if (scrollUp) {
                        if (firstDataIndex > 0 && firstVisibleItem == 0 && getWindowAdapter() != null)
                            showNewData(true);
                    } else {
                        // The counts include the header and footer containers; once the last
                        // position is on screen, the rows after the window are requested.
                        if ((firstVisibleItem + visibleItemTotal) >= totalItemCount && getWindowAdapter() != null)
                            showNewData(false);
                    }

                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Also feeds getWindowSize and the bottom check above.
                visibleItemTotal = visibleItemCount;
                this.firstVisibleItem = firstVisibleItem;
                this.totalItemCount = totalItemCount;
                if (mScrollListener != null)
                    mScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        super.setOnTouchListener(new View.OnTouchListener() {
            private float y;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        y = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A finger that ends lower on the screen (larger Y) scrolls the list
                        // toward its top, recorded as scrollUp.
                        scrollUp = motionEvent.getY() > y ? true : false;
                        break;
                }
                // Returns false unless the user's listener consumes the event, so ListView still
                // handles scrolling itself.
                if (mTouchListener != null && mTouchListener.onTouch(view, motionEvent)) {

                    return true;
                }
                return false;
            }
        });

        progressView = getDefaultProgressView();
    }

    private void showNewData(boolean up) {
        if (showData == null)
            showData = new ArrayList();
        if (windowSize > 0 && keepWindowNum > 0) {
            int dataSize = getWindowSize();
            int from = 0, to = 0;
            if (up) {
                // E.g. firstDataIndex 20 and size 10 requests 10 to 20; from is negative when
                // firstDataIndex is less than one window.
                from = firstDataIndex - dataSize;
                to = firstDataIndex;
            } else {
                // getLastVisiblePosition counts the header container at position 0, so the start
                // is offset by it.
                from = firstDataIndex + getLastVisiblePosition();
                to = from + dataSize;
            }
            if (progressView != null) {
                if (up) {
                    addHeaderView(progressView);
                    setSelection(0);
                } else {
                    int lastPos = getLastVisiblePosition();
                    addFooterView(progressView);
                    // Scrolls to the footer so the progress view is on screen.
                    setSelection(lastPos + 1);
                }
            }
            new newData().execute(from, to, up ? 0 : 1);

        } else {
            showData.clear();
            showData.addAll(allData);
        }
    }

    @Override
    public void addFooterView(View v) {
        // Replaces whatever the footer held, including the progress view.
        if (footer != null) {
            footer.removeAllViews();
            footer.addView(v);
        }
    }

    @Override
    public void addHeaderView(View v) {
        if (header != null) {
            header.removeAllViews();
            header.addView(v);
        }
    }

    @Override
    public boolean removeFooterView(View v) {
        if (hasView(footer, v)) {
            footer.removeView(v);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeHeaderView(View v) {
        if (hasView(header, v)) {
            header.removeView(v);
            return true;
        }
        return false;
    }

    /**
     * Keeping the WindowAdapter here matters because ListView's getAdapter() returns a wrapping
     * adapter once headers or footers exist.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof WindowAdapter)
            this.mAdapter = (WindowAdapter) adapter;
        super.setAdapter(adapter);
    }

    public void setKeepWindowNum(int keepWindowNum) {
        this.keepWindowNum = keepWindowNum;
    }

    /**
     * Restarts at the beginning with firstDataIndex 0 and the first keepWindowNum windows shown;
     * null is ignored.
     */
    public void setListData(List data) {
        if (allData == null)
            allData = new ArrayList();
        if (data != null) {
            allData.clear();
            allData.addAll(data);
            firstDataIndex = 0;
            showData.clear();
            showData.addAll(getListShowData(allData, 0));
            WindowAdapter adapter = getWindowAdapter();
            if (adapter != null)
                adapter.setData(showData);
        }

    }

    public void setNewDataInterface(IGetNewData iGetNewData) {
        this.iGetNewData = iGetNewData;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        this.mScrollListener = l;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.mTouchListener = onTouchListener;
    }

    /**
     * Passing null shows no indicator during loads.
     */
    public void setProgressView(View progressView) {
        this.progressView = progressView;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

}
