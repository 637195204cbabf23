/*
 * Shows one checkable text row per string in data and checks only the row whose position equals
 * curClickIndex. The index starts from the application's sleepCheckedIndex and is changed through
 * onItemChange, which makes the list redraw so the check mark moves. Each row is inflated fresh
 * and styled through SkinManager.
 */
package com.zenteza.crbtcool.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.skin.SkinManager;

class MyAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] data;
    /**
     * Read once when the adapter is built, so later changes to the application field are not seen
     * here.
     */
    private int curClickIndex = ImusicApplication.getInstence().sleepCheckedIndex;

    public MyAdapter(Context mContext, String[] data) {
        this.data = data;
        inflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return data.length;
    }

    public Object getItem(int position) {
        return data[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertview, ViewGroup paret) {
        // A new row is inflated on every call and convertview is ignored, so rows are never
        // reused.
        View view = inflater.inflate(R.layout.list_sleep_checktextview, null);
        ViewHolder holder = new ViewHolder();

        holder.checktv = (CheckedTextView) view.findViewById(R.id.checktv);
        holder.separator = view.findViewById(R.id.separator);

        holder.checktv.setText(data[position]);
        SkinManager.getInstance().setStyle(holder.checktv, "TEXT_3");
        SkinManager.getInstance().setStyle(holder.separator, "LIST_ITEM_SEPARATOR");
        SkinManager.getInstance().setStyle(view, "LIST_ITEM");

        // An index such as -1, or one at or past data.length, matches no position, so no row is
        // checked.
        if (position == curClickIndex) {
            holder.checktv.setChecked(true);
        } else {
            holder.checktv.setChecked(false);
        }
        return view;
    }

    /**
     * Stores the new checked position, then notifyDataSetChanged makes the list call getView again
     * so each visible row re-reads curClickIndex.
     */
    public void onItemChange(int index) {
        curClickIndex = index;
        notifyDataSetChanged();
    }

    class ViewHolder {
        CheckedTextView checktv;
        View separator;

    }

}
