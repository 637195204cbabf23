/*
 * createView builds the list and the action bar, and setSkin styles them. onResume reloads all
 * notifications so that changes made while the screen was away appear, and it shows either the
 * list or the empty hint. A row click opens a dialog whose view button passes the notification to
 * ServiceManager.replyNotification and then only redraws rows without reloading. adapter.list is
 * the state shared by the click listener, the dialog and getView.
 */
package com.zenteza.crbtcool.ui.myself.module;

import android.app.Dialog;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.telmerex.model.Notification;
import com.telmerex.util.AppUtils;
import com.telmerex.util.ServiceManager;
import com.telmerex.view.HintImageView;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的消息：列出 InformationService 存入 Notification 表的消息，点击显示内容，
 * “查看”按钮交给 ServiceManager.replyNotification 标记已读、回执服务器并打开消息对应的资源
 */
public class LocalMusicMessage extends BaseFragment {
    private ListView playlist;
    private HintImageView hintText;
    /**
     * One adapter lives as long as the fragment; onResume swaps its list instead of creating a new
     * adapter.
     */
    private final MessageAdapter adapter = new MessageAdapter();

    @Override
    protected View createView() {
        View layout = SkinManager.getInstance().layoutInflate(getSherlockActivity(), R.layout.playlist);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playlist = (ListView) layout.findViewById(R.id.playlist);
        hintText = (HintImageView) layout.findViewById(R.id.hintText);
        playlist.setAdapter(adapter);
        playlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added, so the row position is the list index.
                read(adapter.list.get(position));
            }
        });
        ActionBar bar = getSherlockActivity().getSupportActionBar();
        AppUtils.initActionBar(bar);
        bar.show();
        bar.setDisplayShowTitleEnabled(true);
        bar.setTitle(getStrings(R.string.my_message));
        // Needed for onOptionsItemSelected to receive the home button, which finishes the host
        // activity.
        setHasOptionsMenu(true);
        return layout;
    }

    @Override
    protected void setSkin() {
        SkinManager.getInstance().setStyle(playlist, "LIST_VIEW");
        ResManager resManager = ResManager.getInstance(getSherlockActivity());
        hintText.setHintImage(resManager.getDrawable(R.drawable.hint_img_list_empty));
        hintText.setHintText(resManager.getString(R.string.message_empty));
        hintText.setBackgroundDrawable(AppUtils.getSkinDrawable(getSherlockActivity(), "MAIN_BG"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loaded on every resume, not once in createView, so notifications stored while the screen
        // was hidden show up.
        adapter.list = Notification.getAllNotification(getSherlockActivity());
        adapter.notifyDataSetChanged();
        // Exactly one of the hint and the list is visible: the hint when there are no
        // notifications.
        boolean empty = adapter.list.isEmpty();
        hintText.setVisibility(empty ? View.VISIBLE : View.GONE);
        playlist.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /** 显示消息内容，“查看”即阅读 */
    private void read(final Notification notification) {
        // The title comes from titleOf; the view button runs the listener below, and the close
        // button has no listener.
        DialogManager.showAlertDialog(getSherlockActivity(), titleOf(notification), notification.message,
                getStrings(R.string.message_view), new DialogManager.IClickListener() {
                    @Override
                    public boolean click(Dialog dialog, View view) {
                        // Rows are redrawn from the same Notification objects, so a title loses
                        // its bold only if replyNotification changed that object's isRead.
                        ServiceManager.getInstance().replyNotification(view.getContext(), notification);
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }, getStrings(R.string.message_close), null);
    }

    private String titleOf(Notification notification) {
        // TextUtils.isEmpty covers both null and "", so a missing resName shows the my_message
        // string; rows and the dialog share this choice.
        return TextUtils.isEmpty(notification.resName) ? getStrings(R.string.my_message) : notification.resName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getSherlockActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts with an empty list, so no rows show before the first onResume; item ids are
     * Notification.id.
     */
    private class MessageAdapter extends BaseAdapter {
        List<Notification> list = new ArrayList<Notification>();

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return list.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Skin styles are set only when a row is first inflated; recycled rows keep them, and
            // only the texts and the title weight change per position.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                SkinManager.getInstance().setStyle(convertView, "LIST_ITEM");
                SkinManager.getInstance().setStyle(convertView.findViewById(android.R.id.text1), "LIST_ITEM_TITLE_1");
                SkinManager.getInstance().setStyle(convertView.findViewById(android.R.id.text2), "LIST_ITEM_DESC_1");
            }
            Notification notification = list.get(position);
            TextView title = (TextView) convertView.findViewById(android.R.id.text1);
            title.setText(titleOf(notification));
            // 未读消息标题加粗
            title.setTypeface(null, notification.isRead ? Typeface.NORMAL : Typeface.BOLD);
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(notification.message);
            return convertView;
        }
    }
}
