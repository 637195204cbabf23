/*
 * Shows a flat ListAdapter as a grid inside a ListView by wrapping it in a row adapter, where row
 * r holds items r*columnsNum onward, up to columnsNum of them. Each row is a new horizontal
 * LinearLayout that asks the wrapped adapter for its items. It puts fixed-width spacer views
 * between columns and fills cells past the last item with placeholders sized like the cell before
 * them. Data-set observers are registered on both adapters, so a change notified by the wrapped
 * adapter refreshes the rows. Spacing, column count and gravity are read whenever a row is built
 * or counted.
 */
package com.telmerex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenteza.crbtcool.R;

/**
 * 列表的方式的GridView
 */
public class GridView extends ListView {
    /**
     * Top padding in pixels that every row gets; it takes the place of the list divider, whose
     * height init sets to 0.
     */
    private float lineSpacing = 0;
    // 列间距
    private float columnsSpacing = 0;
    private int columnsNum = 2;
    public static final int CENTER = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    private int gravity = 0;
    private ListAdapter adapter;

    public GridView(Context context) {
        super(context);
        init(context, null);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Styled attributes are read by index: 0 line spacing, 1 column spacing, 2 column
            // count, 3 gravity. From a layout without a column-spacing attribute the spacing
            // becomes 1, while construction from code without attributes keeps 0.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.gridView);
            lineSpacing = a.getDimension(0, 0);
            columnsSpacing = a.getDimension(1, 1);
            columnsNum = a.getInt(2, 2);
            gravity = a.getInt(3, CENTER);
            a.recycle();
        }
        setDividerHeight(0);
        // 透明的白色
        setSelector(new ColorDrawable(0x00FFFFFF));
        setFocusable(false);
        setCacheColorHint(0);
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Zero columns gives zero rows instead of a division by zero.
                if (columnsNum == 0) {
                    return 0;
                }
                int count = adapter.getCount();
                // Rounds up: 7 items in 3 columns gives (7 + 2) / 3 = 3 rows, and the last row
                // holds one item.
                return (count + columnsNum - 1) / columnsNum;
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                super.registerDataSetObserver(observer);
                // Also registering with the wrapped adapter lets its notifyDataSetChanged reach
                // the ListView directly.
                adapter.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                super.unregisterDataSetObserver(observer);
                adapter.unregisterDataSetObserver(observer);
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored, so each bind builds a new row and asks the wrapped
                // adapter for fresh item views.
                Row row = new Row(getContext());
                row.addView(position);
                return row;
            }
        });
    }

    /**
     * 设置列数目
     * @param columnsNum
     */
    public void setColumnsNum(int columnsNum) {
        // Does not refresh the list; rows built afterwards use the new value.
        this.columnsNum = columnsNum;
    }

    /**
     * 设置每列之间的距离
     * @param columnsSpacing
     */
    public void setColumnsSpacing(float columnsSpacing) {
        this.columnsSpacing = columnsSpacing;
    }

    /** 设置对齐方式
     * @param gravity
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * 设置行之间的距离
     * @param lineSpacing
     */
    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public class Row extends LinearLayout {
        public Row(Context context) {
            super(context);
            init();
        }

        private void init() {
            setOrientation(LinearLayout.HORIZONTAL);
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            setPadding(0, (int) lineSpacing, 0, 0);
            setFocusable(false);
            // Values other than CENTER, LEFT and RIGHT leave LinearLayout's default gravity.
            switch (gravity) {
                case CENTER:
                    setGravity(Gravity.CENTER);
                    break;
                case LEFT:
                    setGravity(Gravity.LEFT);
                    break;
                case RIGHT:
                    setGravity(Gravity.RIGHT);
                    break;
            }
        }

        /**
         * Row 2 with 3 columns covers indexes 6, 7 and 8, and indexes at or past the wrapped count
         * become placeholders. Inside this method, calls to addView with a View argument go to
         * LinearLayout, not to this overload.
         */
        public void addView(int position) {
            if (adapter == null) {
                return;
            }
            position = position * columnsNum;
            final int count = adapter.getCount();
            for (int index = position, end = position + columnsNum; index < end; index++) {
                if (index < count) {
                    // A null convertView and parent are passed, so the wrapped adapter must build
                    // the view itself.
                    View child = adapter.getView(index, null, null);
                    ViewParent parent = child.getParent();
                    // A view returned by the wrapped adapter may still sit in an earlier row. It
                    // has to be detached before being added here, and a spacer left at the end of
                    // that row is removed with it.
                    if (parent instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) parent;
                        group.removeView(child);
                        // 如果child对应的view是复用的时候可能需要移除该view对应的addview的split
                        if (group.getChildCount() > 0) {
                            View splitTag = group.getChildAt(group.getChildCount() - 1);
                            if (splitTag.getTag() instanceof String && "split".equals((String) splitTag.getTag())) {
                                group.removeView(splitTag);
                            }
                        }
                    }
                    // Spacers only precede columns after the first: with 3 columns, indexes 7 and
                    // 8 get one but 6 does not. The width is truncated to whole pixels and the
                    // height is 0.
                    if (columnsSpacing > 0 && index % columnsNum > 0) {
                        // 不是第0列，添加填充view
                        View split = new View(getContext());
                        split.setLayoutParams(new LinearLayout.LayoutParams((int) columnsSpacing, 0));
                        addView(split);
                        split.setTag("split");
                    }
                    if (child != null) {
                        child.setFocusable(true);
                        addView(child);
                    }
                } else {
                    if (columnsSpacing > 0 && index % columnsNum > 0) {
                        View split = new View(getContext());
                        split.setLayoutParams(new LinearLayout.LayoutParams((int) columnsSpacing, 0));
                        addView(split);
                        split.setTag("split");
                    }
                    // 空位用与前一个子view同尺寸的占位view填充
                    View v = getChildAt(getChildCount() - (columnsSpacing > 0 && index % columnsNum > 0 ? 2 : 1));
                    if (v != null) {
                        final View placeholder = new View(getContext());
                        addView(placeholder);
                        final View view = v;
                        // The size is copied once, on that cell's first pre-draw after layout.
                        // Returning false cancels that draw pass, so the next one uses the
                        // placeholder's new size.
                        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            public boolean onPreDraw() {
                                placeholder.setLayoutParams(new LinearLayout.LayoutParams(view.getWidth(), view.getHeight()));
                                view.getViewTreeObserver().removeOnPreDrawListener(this);
                                return false;
                            }
                        });
                    }
                }
            }
        }
    }
}
