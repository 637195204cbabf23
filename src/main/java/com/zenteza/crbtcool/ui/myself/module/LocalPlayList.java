/*
 * Shows the user's local playlists with a button to create one and a per-row menu to play, rename
 * or delete a playlist. createView inflates the skinned layout and fills the list from
 * PlaylistManager. It registers a content observer on the PlayList data, so any stored change
 * reloads the list, and a broadcast receiver for play-state changes; onDestroyView releases both.
 * Tapping a row closes any open row menu and opens LocalPlayListMusic for that playlist, guarded
 * by the adapter's isClickTheItem flag, which onResume clears. menuDlgFlag links the row menu, row
 * taps and the click guard.
 */
package com.zenteza.crbtcool.ui.myself.module;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.model.MusicInfo;
import com.telmerex.model.PlayList;
import com.telmerex.model.PlayModel;
import com.telmerex.model.PlaylistManager;
import com.telmerex.util.AppUtils;
import com.telmerex.util.ServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.base.BaseActivity;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistAdapter;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Description: 本地歌单
 */

public class LocalPlayList extends BaseFragment {
    private ListView playlist;
    private TextView btnAddPlaylist;
    private AbsPlaylistAdapter<PlayList> adapter;
    /**
     * Handle returned by DialogManager.showListDialog for the row menu that is currently open;
     * null or empty when no menu is tracked, and closed before another menu or a row tap opens a
     * new screen.
     */
    private String menuDlgFlag;
    private View contentView;
    /**
     * Reloads the whole list from storage whenever PlayList data changes, such as after a create,
     * rename or delete; onChange runs through a Handler bound to the looper of the thread that
     * constructs the fragment.
     */
    private final ContentObserver playlistObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            initPlaylistView(getView());
        }
    };
    /**
     * Only refreshes row icons; since MyAdapter.isPlaying always returns false, every playlist row
     * ends up marked as not playing.
     */
    private final BroadcastReceiver playStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {   // 播放状态改变
                adapter.refreshPlayState();
            }
        }
    };

    @Override
    public View createView() {
        // Kept in a field because setSkin restyles this root view later.
        contentView = SkinManager.getInstance().layoutInflate(getSherlockActivity(), R.layout.localmusic_musiclist);
        initActionBar();
        initNewPlaylist(contentView);
        initPlaylistView(contentView);
        // notifyForDescendants is true, so changes on any URI below the PlayList URI also trigger
        // a reload.
        getSherlockActivity().getContentResolver().registerContentObserver(
                DefaultDAO.getContentPresolverUri(getSherlockActivity(), PlayList.class), true,
                playlistObserver);

        // Paired with the unregister call in onDestroyView; each createView must be followed by
        // exactly one onDestroyView, or unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        getSherlockActivity().registerReceiver(playStatusChangeReceiver, new IntentFilter("com.zenteza.brctcool.play.statechanged"));
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (playStatusChangeReceiver != null) {
            getSherlockActivity().unregisterReceiver(playStatusChangeReceiver);
        }
        // Without this the observer would keep calling initPlaylistView on a fragment whose view
        // has been destroyed.
        getSherlockActivity().getContentResolver().unregisterContentObserver(playlistObserver);
    }

    /**
     * Shows the action bar titled with the playlist heading; setHasOptionsMenu lets
     * onOptionsItemSelected receive the home button.
     */
    private void initActionBar() {
        BaseActivity aty = (BaseActivity) getActivity();
        ActionBar ab = aty.getSupportActionBar();
        ab.show();
        AppUtils.initActionBar(ab);
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(getStrings(R.string.my_song_list));
        setHasOptionsMenu(true);
    }

    // 创建列表
    private void initNewPlaylist(View container) {
        btnAddPlaylist = (TextView) container.findViewById(R.id.btnAddPlaylist);
        btnAddPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is added to the adapter here; if createPlaylist stores a new playlist,
                // the content observer picks it up and rebuilds the list.
                ServiceManager.getInstance().createPlaylist(getSherlockActivity(), null);
            }
        });
    }

    // 初始化列表
    private void initPlaylistView(View container) {
        // Runs both at creation and on every observer callback. The first call creates the
        // adapter; later calls swap in a freshly loaded list, set the adapter again and invalidate
        // it so every row is rebuilt. The item listener is replaced each time.
        playlist = (ListView) container.findViewById(R.id.playlist_viewlist);
        if (adapter == null) {
            adapter = new MyAdapter(PlaylistManager.getAllPlayList(getSherlockActivity()));
            playlist.setAdapter(adapter);
        } else {
            adapter.setList(PlaylistManager.getAllPlayList(getSherlockActivity()));
            playlist.setAdapter(adapter);
            adapter.notifyDataSetInvalidated();
        }

        playlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != adapter && adapter instanceof MyAdapter) {
                    MyAdapter myAdapter = (MyAdapter) adapter;
                    // The flag stops a quick double tap from opening LocalPlayListMusic twice; it
                    // stays true until onResume resets it when the user returns.
                    if (!myAdapter.isClickTheItem) {
                        myAdapter.isClickTheItem = true;
                        // A row menu left open would otherwise remain on top of the playlist
                        // screen.
                        if (!TextUtils.isEmpty(menuDlgFlag)) {
                            DialogManager.closeDialog(menuDlgFlag);
                            menuDlgFlag = null;
                        }
                        new LocalPlayListMusic().show(getSherlockActivity(), (PlayList) myAdapter.getItem(position));
                    }
                }
            }
        });
    }

    // 播放列表相关方法
    private void playMusic(PlayList value) {
        // Converts the playlist's songs into PlayModel entries for the main player, or shows a
        // toast when the playlist has no songs.
        List<MusicInfo> list = PlaylistManager.getMusicList(getSherlockActivity(), value);
        if (list == null || list.size() == 0) {
            Toast.makeText(getSherlockActivity(), R.string.add_song_to_list, Toast.LENGTH_SHORT).show();
        } else {
            List<PlayModel> _list = new ArrayList<PlayModel>(list.size());
            for (MusicInfo info : list) {
                PlayModel pm = new PlayModel();
                pm.musicName = info.musicName;
                pm.songerName = info.artist;
                pm.musicUrl = info.path;
                pm.resID = info.resID;
                pm.type = info.type;
                if (!TextUtils.isEmpty(pm.musicUrl) && !URLUtil.isNetworkUrl(pm.musicUrl)) { // 本地资源
                    pm.musicType = 1;
                } else { // 网络资源
                    pm.musicType = 0;
                }
                _list.add(pm);
            }
            // The list is non-empty here, so index 0 exists; the first song is marked as the one
            // to start with.
            _list.get(0).isPlaying = true;
            ImusicApplication.getInstence().getMainPlayer().playMusic(_list);
        }
    }

    // 列表重命名
    private void renamePlaylist(final PlayList value) {
        // Builds a single-line editor limited to 15 characters, prefilled with the current name
        // and the cursor at the end, inside the rename dialog.
        ResManager res = ResManager.getInstance(getActivity());
        final EditText edtName = new EditText(getSherlockActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 5);
        edtName.setLayoutParams(params);
        edtName.setSingleLine(true);
        edtName.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(15)
        });
        edtName.setBackgroundColor(res.getColor(R.color.dlg_edittext_bg));
        edtName.setText(value.name);
        edtName.setTextColor(res.getColor(R.color.dialogMsg));
        edtName.setSelection(edtName.getText() != null ? edtName.getText().length() : 0);
        DialogManager.showDialog(getSherlockActivity(), getStrings(R.string.rename_song_list), null, edtName,
                getStrings(R.string.sure), new DialogManager.IClickListener() {
                    @Override
                    public boolean click(Dialog dialog, View v) {
                        // The listener returns false for an empty or already existing name and
                        // true once an update has been attempted.
                        String newName = edtName.getText().toString();
                        if (TextUtils.isEmpty(newName)) {
                            Toast.makeText(getSherlockActivity(), R.string.input_song_lsit_name, Toast.LENGTH_SHORT).show();
                            return false;
                        } else {
                            if (PlaylistManager.playlistExist(getSherlockActivity(), newName)) {
                                Toast.makeText(getSherlockActivity(), R.string.input_another_name, Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            // The in-memory PlayList takes the new name before the update, so it
                            // keeps that name even when the update reports failure.
                            value.name = newName;
                            DefaultDAO dao = new DefaultDAO(getSherlockActivity());
                            // A result above zero counts as success.
                            long result = dao.updateByPrimaryKey(value);
                            if (result > 0) {
                                Toast.makeText(getSherlockActivity(), R.string.rename_song_list_succ, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getSherlockActivity(), R.string.rename_song_list_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                        return true;
                    }
                }, getStrings(R.string.cancel), null, null);
    }

    // 删除列表
    private void delPlaylist(final PlayList value) {
        // Asks for confirmation; the playlist is deleted only inside the confirm button's
        // listener.
        DialogManager.showAlertDialog(getSherlockActivity(), getStrings(R.string.prompt),
                getStrings(R.string.sure_del_current_song_list), getStrings(R.string.sure), new DialogManager.IClickListener() {
                    @Override
                    public boolean click(Dialog dialog, View v) {
                        boolean result = PlaylistManager.delPlayList(getSherlockActivity(), value);
                        if (result)
                            Toast.makeText(getSherlockActivity(), R.string.del_current_song_list_succ, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getSherlockActivity(), R.string.del_current_song_list_fail, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }, getStrings(R.string.cancel), null);

    }

    /**
     * Rows show the playlist name, its song count and a fixed playlist icon instead of an index
     * number; isPlaying always returns false, so no row is shown as playing.
     */
    private class MyAdapter extends AbsPlaylistAdapter<PlayList> {
        /**
         * Click guard shared with the fragment's item listener and onResume.
         */
        public boolean isClickTheItem = false;

        public MyAdapter(List<PlayList> playList) {
            super(playList, false);
        }

        @Override
        protected void initItem(View v, int position, final PlayList value) {
            TextView playlistName = (TextView) v.getTag(R.id.txtMusicName);
            TextView singerName = (TextView) v.getTag(R.id.txtSingerName);
            playlistName.setText(value.name);
            // Example: a playlist with 3 songs shows "3" followed by the R.string.count text.
            singerName.setText(PlaylistManager.getMusicCountByPlayList(v.getContext(), value) + getStrings(R.string.count));

            ImageView imgIcon = (ImageView) v.getTag(R.id.imgIcon);
            TextView txtIndex = (TextView) v.getTag(R.id.txtIndex);
            imgIcon.setVisibility(View.VISIBLE);
            txtIndex.setVisibility(View.GONE);
            ResManager.getInstance(getSherlockActivity()).setImageDrawable(imgIcon, "localmusic_playlist");
        }

        @Override
        protected boolean isPlaying(PlayList value) {
            return false;
        }

        @Override
        protected void onMenuItemClick(View v, final PlayList value) {
            // Closes the previous row menu so that only one menu is open at a time.
            if (!TextUtils.isEmpty(menuDlgFlag)) {
                DialogManager.closeDialog(menuDlgFlag);
                menuDlgFlag = null;
            }
            ResManager res = ResManager.getInstance(getSherlockActivity());
            String[] menuArray = res.getStringArray(R.array.myplaylist);
            // The returned handle is stored so that a later menu or row tap can close this dialog.
            menuDlgFlag = DialogManager.showListDialog(getSherlockActivity(), value.name, "DIALOG_ICON_MUSIC",
                    Arrays.asList(menuArray), new DialogManager.IListItemClickListener() {
                        @Override
                        public boolean click(View itemView, int position, Object obj, int res) {
                            // The codes 0, 1 and 2 must match the order of the R.array.myplaylist
                            // entries (play, rename, delete); any other value does nothing.
                            switch (res) {
                                case 0: // 播放
                                    playMusic(value);
                                    break;
                                case 1: // 重命名
                                    renamePlaylist(value);
                                    break;
                                case 2: // 删除
                                    delPlaylist(value);
                                    break;
                            }
                            return true;
                        }
                    });
        }

        @Override
        public void refreshPlayState() {
            // 刷新列表图标
            for (View itemView : LocalPlayList.this.adapter.veiw2obj.keySet()) {
                Object obj = LocalPlayList.this.adapter.veiw2obj.get(itemView);
                if (obj instanceof PlayList) {
                    // 根据播放状态改变图标
                    PlayList list = (PlayList) obj;
                    AbsPlaylistAdapter.IPlayStateChangeable grp = (AbsPlaylistAdapter.IPlayStateChangeable) itemView.getTag(R.drawable.icon);
                    if (isPlaying(list)) {
                        grp.setPlayState(true);
                    } else {
                        grp.setPlayState(false);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the host activity instead of going back inside it.
        if (item.getItemId() == android.R.id.home) {
            getSherlockActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Allows row taps again after returning from LocalPlayListMusic.
        if (null != adapter && adapter instanceof MyAdapter) {
            MyAdapter myAdapter = (MyAdapter) adapter;
            myAdapter.isClickTheItem = false;
        }
    }

    @Override
    protected void setSkin() {
        AppUtils.initActionBar(getSherlockActivity().getSupportActionBar());
        ResManager res = ResManager.getInstance(getSherlockActivity());
        contentView.setBackgroundDrawable(AppUtils.getSkinDrawable(getSherlockActivity(), "MAIN_BG"));
        SkinManager.getInstance().setStyle(btnAddPlaylist, "HINTBAR");
        btnAddPlaylist.setCompoundDrawables(
                res.getDrawable(R.drawable.myself_addplaylist), null, null, null);
        SkinManager.getInstance().setStyle(playlist, "LIST_VIEW");
        adapter.notifyDataSetInvalidated();
    }

}
