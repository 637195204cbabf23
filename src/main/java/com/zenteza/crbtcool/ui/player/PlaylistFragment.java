/*
 * Shows the non-radio play queue stored in the database as a list and keeps it current through
 * three notification sources, each registered in createView and removed in onDestroyView. Those
 * sources are the application's play-model listeners, the player-status handler and a
 * ContentObserver on the PlayModel table. createView inflates the skinned layout, wires the
 * buttons and calls showPlaylist, which loads the queue from PlayInfoManager and builds the
 * adapter the first time the queue is non-empty. Tapping a row flags that entry as playing and
 * passes the whole list to the main player. A button that appears when the playing entry scrolls
 * out of view jumps back to it.
 */
package com.zenteza.crbtcool.ui.player;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.model.PlayModel;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.view.HintImageView;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.player.db.PlayInfoManager;
import com.zenteza.crbtcool.ui.player.mainPlayer.MainPlayer;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.PlayListAdapter;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.PlaylistEdit;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.List;

public class PlaylistFragment extends BaseFragment implements EmptyActivity.IShowInEmptyActivity {
    private ListView playList;
    private ImageView btnVisible;
    private PlayListAdapter adapter;
    private HintImageView hintText;
    private List<PlayModel> playModels;
    private ImageView imgPlaylistEdit;
    private View contentView;

    /**
     * The Handler is created with the fragment, so onChange runs on that thread's looper. In radio
     * mode no views are touched: the current song is found in the radio list by resID and type,
     * and more songs are requested once it is among the last three. With 10 entries, index 7 gives
     * 10-7=3 and triggers a fetch, while index 6 gives 4 and does not. getNewRadio ignores repeat
     * calls while a request is pending.
     */
    private final ContentObserver playModelObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (MainPlayer.isRadio) {
                PlayModel currentPlayInfo = ImusicApplication.getInstence().getPlayModel();
                if (currentPlayInfo == null) {
                    return;
                }
                List<PlayModel> tempList = PlayInfoManager
                        .getInstence(getSherlockActivity()).getRadioList();
                int index = -1;
                for (int i = 0, size = tempList.size(); i < size; i++) {
                    PlayModel model = tempList.get(i);
                    if (model.resID == currentPlayInfo.resID && model.type == currentPlayInfo.type) {
                        index = i;
                        break;
                    }
                }
                // 电台剩余歌曲不多时预取新的电台歌曲
                if (index != -1 && tempList.size() - index <= 3) {
                    PlayInfoManager.getInstence(getSherlockActivity()).getNewRadio(MainPlayer.radioId, null);
                }
            } else {
                // The adapter only exists if showPlaylist found a non-empty queue, so this branch
                // does nothing until then.
                if (adapter != null) {
                    // Replacing the field here also gives the click, scroll and edit listeners the
                    // new list, because they read playModels when they run.
                    playModels = PlayInfoManager.getInstence(getSherlockActivity()).getPlayList();
                    if (playModels == null || playModels.isEmpty()) {
                        hintText.setVisibility(View.VISIBLE);
                        playList.setVisibility(View.GONE);
                    } else {
                        hintText.setVisibility(View.GONE);
                        playList.setVisibility(View.VISIBLE);
                        adapter.setList(playModels);
                    }
                }
            }
        };
    };

    /**
     * Redraws rows when playback status changes, then re-selects the row that was first visible so
     * the list stays scrolled where it was.
     */
    private final Handler playerStatusChangeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (playList != null && adapter != null) {
                int topIndex = playList.getFirstVisiblePosition();
                adapter.notifyDataSetChanged();
                playList.setSelection(topIndex);
            }
        }
    };
    /**
     * Same redraw as the status handler, triggered when the application switches its current
     * PlayModel.
     */
    private final ImusicApplication.PlayModelChangeListener playModelChangeListener = new ImusicApplication.PlayModelChangeListener() {
        @Override
        public void playModelChange(PlayModel currentModel) {
            if (playList != null && adapter != null) {
                final int topIndex = playList.getFirstVisiblePosition();
                adapter.notifyDataSetChanged();
                playList.setSelection(topIndex);
            }
        }
    };

    @Override
    protected View createView() {
        // Inflated through SkinManager so the active skin's resources apply to the layout.
        contentView = SkinManager.getInstance().layoutInflate(getActivity(),
                R.layout.playlist_xl);
        imgPlaylistEdit = (ImageView) contentView
                .findViewById(R.id.imgPlaylistEdit);
        hintText = (HintImageView) contentView.findViewById(R.id.hintTextMsg);
        btnVisible = (ImageView) contentView.findViewById(R.id.btnVisible);
        btnVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPlayingMusic();
            }
        });
        imgPlaylistEdit = (ImageView) contentView
                .findViewById(R.id.imgPlaylistEdit);
        imgPlaylistEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Editing is refused with a toast when the last loaded queue is null or empty.
                if (playModels == null || playModels.isEmpty()) {
                    Toast.makeText(getSherlockActivity(),
                            R.string.no_song_in_list_no_edit,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                PlaylistEdit.show(getSherlockActivity());
            }
        });
        // The logo acts as the back control by finishing the hosting activity.
        contentView.findViewById(R.id.logo).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
        // The queue is loaded before the listeners are added. Each registration below is undone in
        // onDestroyView, and the application-wide listener list would otherwise keep referencing
        // this fragment.
        showPlaylist();
        // 注册播放列表变化监听
        ImusicApplication.getInstence().playModelChangeListenerList.add(playModelChangeListener);
        // 注册播放状态变化监听
        MusicPlayerServiceManager
                .registerPlayerStatusChangeHandler(playerStatusChangeHandler);
        // 注册数据库改变监听
        getSherlockActivity().getContentResolver().registerContentObserver(
                DefaultDAO.getContentPresolverUri(getSherlockActivity(),
                        PlayModel.class), false, playModelObserver);
        return contentView;
    }

    @Override
    public Fragment getFragment() {
        // Gives EmptyActivity a fresh instance rather than this one.
        return new PlaylistFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 取消注册播放列表变化监听
        ImusicApplication.getInstence().playModelChangeListenerList.remove(playModelChangeListener);
        // 取消注册播放状态变化监听
        MusicPlayerServiceManager
                .unregisterPlayerStatusChangeHandler(playerStatusChangeHandler);
        // 取消注册数据库改变监听
        getSherlockActivity().getContentResolver().unregisterContentObserver(
                playModelObserver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action bar is hidden because the layout supplies its own title bar and logo.
        getSherlockActivity().getSupportActionBar().hide();
    }

    @Override
    protected void setSkin() {
        // Each view is styled by a named skin key; the same keys drive the look for every skin.
        SkinManager.getInstance().setStyle(contentView.findViewById(R.id.content), "MAIN_BG");

        SkinManager.getInstance().setStyle(contentView.findViewById(R.id.flPlaylist), "MAIN_BG");

        SkinManager.getInstance().setStyle(contentView.findViewById(R.id.playlistTitle), "ACTIVITY_TITLE");

        SkinManager.getInstance().setStyle(contentView.findViewById(R.id.playlist), "LIST_VIEW");

        SkinManager.getInstance().setStyle(imgPlaylistEdit, "PLAY_LIST_OPTION_EDIT");
        SkinManager.getInstance().setStyle(contentView.findViewById(R.id.logo), "HOME_AS_UP");
        SkinManager.getInstance().setStyle(imgPlaylistEdit, "PLAY_LIST_OPTION_EDIT");
        SkinManager.getInstance().setStyle(contentView.findViewById(R.id.playlist), "LIST_VIEW");
        // The existing background is cleared so only the skin's PLAY_LIST_CURRENT_FOCUS style
        // shows.
        btnVisible.setBackgroundDrawable(null);
        SkinManager.getInstance().setStyle(btnVisible, "PLAY_LIST_CURRENT_FOCUS");
        hintText.setHintImage(ResManager.getInstance(getActivity()).getDrawable(R.drawable.hint_img_list_empty));
    }

    // 显示播放列表
    private void showPlaylist() {
        // The ListView and its click listener are set up once; later calls only reload data.
        if (playList == null) {
            playList = (ListView) contentView.findViewById(R.id.playlist);
            playList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Ignores a click whose position lies beyond the current list.
                    if (playModels == null || playModels.size() <= position) {
                        return;
                    }
                    // The loop leaves exactly the tapped entry with isPlaying true and all others
                    // false. playMusic then receives the whole list with that flag set.
                    for (int i = 0, size = playModels.size(); i < size; i++) {
                        PlayModel model = playModels.get(i);
                        model.isPlaying = i == position;
                    }
                    ImusicApplication.getInstence().getMainPlayer().playMusic(playModels);
                }
            });
        }
        playModels = PlayInfoManager.getInstence(getSherlockActivity()).getPlayList();
        if (playModels.size() > 0) {
            // The adapter and scroll listener are created on the first non-empty load only; later
            // loads hand the new list to setList.
            if (adapter == null) {
                adapter = new PlayListAdapter(this, playModels, false);
                playList.setAdapter(adapter);
                playList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                        // Checked only when scrolling stops. If no visible row holds the playing
                        // entry, the jump button is shown. For example, with rows 5–12 visible and
                        // the song at 20 playing, the button appears. On an empty list visible
                        // stays true and the button is hidden.
                        if (scrollState == SCROLL_STATE_IDLE) {
                            // 正在播放的歌曲是否在可见范围内
                            boolean visible = true;
                            if (!playModels.isEmpty()) {
                                visible = false;
                                for (int i = playList
                                        .getFirstVisiblePosition(); i <= playList
                                        .getLastVisiblePosition(); i++) {
                                    // Visible positions can exceed the list size, so each index is
                                    // bounds-checked before reading.
                                    if (i < playModels.size()
                                            && playModels.get(i).isPlaying) {
                                        visible = true;
                                        break;
                                    }
                                }
                            }
                            btnVisible.setVisibility(visible ? View.GONE
                                    : View.VISIBLE);
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {

                    }
                });
            } else {
                adapter.setList(playModels);
            }
            hintText.setVisibility(View.GONE);
            playList.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.VISIBLE);
            playList.setVisibility(View.GONE);
        }
    }

    /**
     * Centres the playing entry by subtracting half the on-screen child count. For example,
     * playing index 20 with 8 children selects 16, while index 2 gives -2 and is clamped to 0. If
     * nothing is playing, index stays 0.
     */
    private void selectPlayingMusic() {
        int index = 0;
        for (int i = 0, size = playModels.size(); i < size; i++) {
            if (playModels.get(i).isPlaying) {
                index = i;
                break;
            }
        }
        index = index - playList.getChildCount() / 2;
        if (index < 0)
            index = 0;
        playList.setSelection(index);
        btnVisible.setVisibility(View.GONE);
    }

}
