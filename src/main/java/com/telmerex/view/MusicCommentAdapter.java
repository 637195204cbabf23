/*
 * Binds a list of string maps to comment rows inflated through SkinManager. Each row shows the
 * user, the content, an optional source and a formatted creation time. Rows are recycled with a
 * ViewHolder kept in the view's tag, and skin styles are applied again on every bind. setData
 * swaps the whole list and notifies observers.
 */
package com.telmerex.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.telmerex.util.AppUtils;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.List;
import java.util.Map;

public class MusicCommentAdapter extends BaseAdapter {
    private List<Map<String, String>> data;
    private Context context;

    public MusicCommentAdapter(Context context, List<Map<String, String>> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SkinManager skinManager = SkinManager.getInstance();
        ViewHolder holder;
        // Only fresh rows are inflated and searched; a recycled row gets its holder back from the
        // tag.
        if (convertView == null) {
            convertView = skinManager.layoutInflate(context, R.layout.music_comment_item);
            holder = new ViewHolder();
            holder.txtUser = (TextView) convertView.findViewById(R.id.txtUserName);
            holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
            holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
            holder.txtSource = (TextView) convertView.findViewById(R.id.txtSource);
            holder.separator = convertView.findViewById(R.id.separator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Map<String, String> map = this.data.get(position);
        holder.txtUser.setText(map.get("user"));
        holder.txtContent.setText(map.get("content"));
        // An empty or missing source is written as "" so a recycled row does not keep the previous
        // comment's source.
        if (!TextUtils.isEmpty(map.get("source"))) {
            holder.txtSource.setText(map.get("source"));
        } else {
            holder.txtSource.setText("");
        }
        // createdDate is passed as stored to AppUtils.formatTimeString for display.
        holder.txtTime.setText(AppUtils.formatTimeString(map.get("createdDate")));
        // Styles are reapplied on every bind, recycled rows included.
        skinManager.setStyle(convertView, "LIST_ITEM");
        skinManager.setStyle(holder.separator, "LIST_ITEM_SEPARATOR");
        return convertView;
    }

    public void setData(List<Map<String, String>> data) {
        this.data = data;
        // Observers receive onInvalidated rather than onChanged.
        this.notifyDataSetInvalidated();
    }

    /**
     * Holds the row's lookups so findViewById runs once per inflated row.
     */
    static class ViewHolder {
        TextView txtUser;
        TextView txtTime;
        TextView txtContent;
        TextView txtSource;
        View separator;
    }
}
