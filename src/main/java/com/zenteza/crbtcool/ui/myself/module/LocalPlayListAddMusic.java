/*
 * Lets the user pick tracks from all local music and add them to a given playlist, shown inside
 * EmptyActivity. show() stores the target playlist in a static field and starts EmptyActivity with
 * this class's name and the playlist name. The activity gets a fresh instance through getFragment.
 * The add button reads the selection from the single cached adapter and passes it to
 * PlaylistManager.addMusic, closing the activity on success.
 */
package com.zenteza.crbtcool.ui.myself.module;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telmerex.model.MusicInfo;
import com.telmerex.model.MusicInfoManager;
import com.telmerex.model.PlayList;
import com.telmerex.model.PlaylistManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistAdapter;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistEdit;

import java.util.List;

/**
 * 功能: 本地音乐添加
 */
public class LocalPlayListAddMusic extends AbsPlaylistEdit<MusicInfo> implements EmptyActivity.IShowInEmptyActivity{
    /**
     * Built once by createAdapter and reused, so the add button reads selections from the same
     * adapter the list displays.
     */
    private AbsPlaylistAdapter<MusicInfo> mAdapter;
    /**
     * Static so show() can hand the playlist to the instance EmptyActivity creates later; it is
     * empty again after the process is recycled.
     */
    private static PlayList playlist;

    @Override
    protected AbsPlaylistAdapter<MusicInfo> createAdapter() {
        if (mAdapter == null) {
            // Menu items and playing indicators are turned off because rows here are only for
            // selection.
            mAdapter = new AbsPlaylistAdapter<MusicInfo>(getModelList(), true) {
                @Override
                protected boolean isShowMenuItem() {
                    return false;
                }

                @Override
                protected boolean isPlaying(MusicInfo value) {
                    return false;
                }

                @Override
                protected void initItem(View v, int position, MusicInfo value) {
                    // The text views are stored as tags on the row view, keyed by their own ids,
                    // and this relies on those tags being present.
                    TextView txtMusicName = (TextView) v.getTag(R.id.txtMusicName);
                    TextView txtSingerName = (TextView) v.getTag(R.id.txtSingerName);
                    txtMusicName.setText(value.musicName);
                    txtSingerName.setText(value.artist);
                }

                @Override
                protected void onMenuItemClick(View v, MusicInfo value) {

                }

                @Override
                public void refreshPlayState() {

                }
            };
        }
        return mAdapter;
    }

    @Override
    protected List<MusicInfo> getModelList() {
        // Fetches every local track each time it is called; createAdapter calls it only when first
        // building the adapter.
        return MusicInfoManager.getAllMusicInfo(getSherlockActivity());
    }

    @Override
    protected String getTitle() {
        return getString(R.string.add_local_music);
    }

    @Override
    protected boolean isShowImageIcon() {
        return false;
    }

    @Override
    protected void initButton(View button) {
        // Buttons with other ids keep whatever setup the base class gave them.
        switch (button.getId()){
            case R.id.btnPlaylistEditAdd:
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<MusicInfo> selectModelList = createAdapter().getSelectModel();
                        // With nothing selected, a short toast asks the user to choose music and
                        // nothing is added.
                        if (selectModelList == null || selectModelList.isEmpty()){
                            Toast.makeText(getSherlockActivity(), R.string.select_adding_music, Toast.LENGTH_SHORT).show();
                        }else{
                            if (playlist == null) {// 进程被回收后恢复界面时，按歌单名重新取得歌单
                                playlist = PlaylistManager.getPlayList(getSherlockActivity(), getArguments().getString("playListName"));
                            }
                            boolean result = PlaylistManager.addMusic(getSherlockActivity(), playlist, selectModelList);

                            // When addMusic returns false the screen stays open.
                            if (result){
                                getSherlockActivity().finish();
                            }
                        }
                    }
                });
                break;
            case R.id.btnPlaylistEditCancel:
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getSherlockActivity().finish();
                    }
                });
                break;
            case R.id.btnPlaylistEditClear:
            case R.id.btnPlaylistEditDel:
                // Clearing and deleting do not apply when adding, so both buttons are hidden.
                button.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public Fragment getFragment() {
        // Returns a new instance, which finds its playlist through the static field or the
        // "playListName" argument.
        return new LocalPlayListAddMusic();
    }

    public static void show(Context ctx, PlayList playlist){
        // Set before the activity starts so the new fragment can use it directly.
        LocalPlayListAddMusic.playlist = playlist;

        Intent utils = new Intent(ctx, EmptyActivity.class);
        utils.putExtra("className", LocalPlayListAddMusic.class.getName());
        // The name is the fallback used to look the playlist up again after the process is
        // recycled.
        utils.putExtra("playListName", playlist.name);
        ctx.startActivity(utils);
    }
}
