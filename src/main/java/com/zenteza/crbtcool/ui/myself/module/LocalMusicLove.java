/*
 * Shows the user's saved favorites as a list, read from the database in pinyin order, and swaps in
 * a hint image when there are none. Tapping a row sends the whole list to the main player with the
 * tapped song marked to play. A row's menu opens a dialog whose options depend on whether the song
 * is online and on its permission flag. The list reloads when the favorites content URI changes or
 * a delete finishes, and row play indicators refresh on a play-state broadcast. createView
 * registers the broadcast receiver and onActivityCreated registers the observer; onDestroyView
 * unregisters both. The nested edit screen handles batch add, delete and clear.
 */
package com.zenteza.crbtcool.ui.myself.module;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.AppUtil;
import com.telmerex.model.DownloadInfo;
import com.telmerex.model.Favorite;
import com.telmerex.model.MusicInfo;
import com.telmerex.model.PlayModel;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.util.AppUtils;
import com.telmerex.util.DataConvertUtil;
import com.telmerex.util.ServiceManager;
import com.telmerex.view.HintImageView;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistAdapter;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistEdit;
import com.zenteza.crbtcool.ui.player.subPlayer.SubPlayer;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 我喜欢模块
 */
public class LocalMusicLove extends BaseFragment {
    /**
     * Empty-state view, bound lazily in initListView; createView resets it to null so each new
     * layout binds its own widget.
     */
    private HintImageView hintText;
    /**
     * List widget, bound lazily like hintText and reset in createView for the same reason.
     */
    private ListView lsMylove;
    /**
     * Created on the first non-empty load of a view and reused afterwards. It stays null while
     * every load has been empty, which is why the receiver and setSkin check it.
     */
    private AbsPlaylistAdapter<Favorite> adapter;
    /**
     * Root view from createView; the delete callback reloads the list through it.
     */
    private View contentView;
    /**
     * Most recent query result; onOptionsItemSelected reads it to decide whether editing is
     * allowed.
     */
    private List<Favorite> data;

    /**
     * Sets the action bar title; onActivityCreated repeats these steps and also enables the
     * options menu.
     */
    private void initActionBar() {
        ActionBar bar = this.getSherlockActivity().getSupportActionBar();
        AppUtils.initActionBar(bar);
        bar.setTitle(getStrings(R.string.my_love));
        bar.show();
    }

    /**
     * Re-queries every favorite on each call and either refreshes the list or shows the hint. It
     * is called by createView, the content observer and the delete callback, so it must stay safe
     * to run repeatedly on the same view.
     */
    private void initListView(View contextView) {
        if (lsMylove == null) {
            lsMylove = (ListView) contextView.findViewById(R.id.lvMyLove);
        }
        lsMylove.setDivider(null);
        if (hintText == null) {
            hintText = (HintImageView) contextView.findViewById(R.id.hintText);
        }
        // The order must match MyloveEdit.getModelList so both screens list songs the same way.
        data = new DefaultDAO(getSherlockActivity()).queryToModel(Favorite.class, true, null, null, "pinyin asc");
        // Null and empty results are treated the same. The adapter is left untouched here, so a
        // later non-empty load reuses it.
        if (data == null || data.size() == 0) {
            hintText.setVisibility(View.VISIBLE);
            lsMylove.setVisibility(View.GONE);
        } else {
            // First non-empty load attaches a new adapter. Later loads hand the existing adapter
            // the new list instead of replacing it.
            if (adapter == null) {
                adapter = new MyloveAdapter(data);
                lsMylove.setAdapter(adapter);
            } else {
                int scrollIndex = lsMylove.getFirstVisiblePosition(); // 记住当前位置
                adapter.setList(data); // 设置新的数据源
                // Invalidation makes the list rebuild its rows from the new data; the saved first
                // visible position is restored right after.
                adapter.notifyDataSetInvalidated();
                lsMylove.setSelection(scrollIndex); // 恢复浏览位置
            }
            hintText.setVisibility(View.GONE);
            lsMylove.setVisibility(View.VISIBLE);
        }
        // Set again on every reload; each call replaces the previous listener on the same
        // ListView.
        lsMylove.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is always a MyloveAdapter here; the check only guards the cast.
                if (adapter instanceof MyloveAdapter) {
                    MyloveAdapter myloveAdapter = (MyloveAdapter) adapter;
                    List<PlayModel> playList = new ArrayList<PlayModel>();
                    // The tapped entry is matched by reference. For example, tapping the third of
                    // five favorites builds five PlayModels in which only the third has isPlaying
                    // true.
                    Favorite selected = (Favorite) myloveAdapter.getItem(position);
                    for (Favorite favorite : myloveAdapter.getList()) {
                        PlayModel model = new PlayModel();
                        model.musicName = favorite.musicName;
                        model.songerName = favorite.songerName;
                        model.resID = favorite.resID;
                        model.type = favorite.type;
                        model.musicUrl = favorite.path;
                        model.isPlaying = (favorite == selected);
                        // 0 marks an online song and 1 a local one, the same codes isPlaying
                        // compares against.
                        model.musicType = favorite.isOnline ? 0 : 1;
                        playList.add(model);
                    }
                    ImusicApplication.getInstence().getMainPlayer().playMusic(playList);
                }
            }
        });
    }

    @Override
    public View createView() {
        // Inflated through SkinManager so the layout picks up the current skin.
        contentView = SkinManager.getInstance().layoutInflate(getSherlockActivity(), R.layout.mylove);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        initActionBar();
        // Clearing the cached widgets and adapter forces initListView to bind to the freshly
        // inflated layout rather than the previous view's widgets.
        lsMylove = null;
        hintText = null;
        adapter = null;
        initListView(contentView);
        // A register here is balanced by the unregister in onDestroyView. The action string must
        // equal the one used by whatever sends play-state changes.
        getSherlockActivity().registerReceiver(playStatusChangeReceiver, new IntentFilter("com.zenteza.brctcool.play.statechanged"));
        return contentView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is identified by its title; onOptionsItemSelected compares against the same
        // "Edit" string, so both must change together.
        menu.add("Edit").setIcon(AppUtils.getSkinDrawable(getSherlockActivity(), "ACTIONBAR_EDIT")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the observer added in onActivityCreated and the receiver added in createView.
        getSherlockActivity().getContentResolver().unregisterContentObserver(favoriteObserver);
        getSherlockActivity().unregisterReceiver(playStatusChangeReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar bar = getSherlockActivity().getSupportActionBar();
        AppUtils.initActionBar(bar);
        bar.setTitle(getStrings(R.string.my_love));
        // The observer is registered with notifyForDescendants true, so changes under the
        // favorites URI also trigger a reload.
        this.setHasOptionsMenu(true); // ActionBar Menu 在Fragment中使用必须要有此行
        //注册监视器
        getActivity().getContentResolver().registerContentObserver(DefaultDAO.getContentPresolverUri(getActivity(), Favorite.class), true, favoriteObserver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandle = true;
        // Editing opens only when the last load found favorites; otherwise a toast explains why
        // nothing opened.
        if ("Edit".equals(item.getTitle())) { //编辑
            if (data != null && !data.isEmpty()) {
                // EmptyActivity receives the class name of the fragment to host, here the nested
                // edit screen.
                Intent intent = new Intent(getSherlockActivity(), EmptyActivity.class);
                intent.putExtra("className", MyloveEdit.class.getName());
                startActivity(intent);
            } else {
                Toast.makeText(getSherlockActivity(), R.string.no_data_no_editing, Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == android.R.id.home) { // 返回键
            // The home button closes the hosting activity instead of popping the fragment.
            getSherlockActivity().finish();
        } else {
            isHandle = super.onOptionsItemSelected(item);
        }
        return isHandle;
    }

    /**
     * Adapter for normal browsing, not edit mode (false passed to the base class), with a row menu
     * and a playing indicator.
     */
    private class MyloveAdapter extends AbsPlaylistAdapter<Favorite> {

        public MyloveAdapter(List<Favorite> list) {
            super(list, false);
        }

        @Override
        protected void initItem(View contentView, int position, Favorite model) {
            // Row text views are read from tags stored under their ids rather than looked up with
            // findViewById.
            TextView txtMusicName = (TextView) contentView.getTag(R.id.txtMusicName);
            txtMusicName.setText(model.musicName);
            TextView txtSingerName = (TextView) contentView.getTag(R.id.txtSingerName);
            // A blank singer name is shown as the localized "unknown" string.
            txtSingerName.setText(TextUtils.isEmpty(model.songerName) ? contentView.getContext().getString(R.string.unknown) : model.songerName);
            // An empty path or a network URL counts as not local. A file path such as a storage
            // path gets the local flag icon with 10dp padding; an http URL gets no icon.
            if (TextUtils.isEmpty(model.path) || URLUtil.isNetworkUrl(model.path)) {
                //非本地的
                txtSingerName.setCompoundDrawables(null, null, null, null);
            } else {
                //本地的
                txtSingerName.setCompoundDrawables(null, null, ResManager.getInstance(getActivity()).getDrawable(R.drawable.localmusic_flag), null);
                txtSingerName.setCompoundDrawablePadding(DataConvertUtil.dip2px(getActivity(), 10));
            }
        }

        @Override
        protected boolean isShowMenuItem() {
            return true;
        }


        /**
         * Compares a favorite with the application's current PlayModel. Local playback (type 1)
         * matches by path; online playback (type 0) matches online favorites by resID and type.
         * Any other musicType, such as the 2 and 3 used for previews, never matches.
         */
        @Override
        protected boolean isPlaying(Favorite model) {
            boolean isPlaying = false;
            PlayModel play = ImusicApplication.getInstence().getPlayModel();
            if (play != null) {
                if (play.musicType == 1) {//本地音乐对比地址
                    if (model.path != null && model.path.equals(play.musicUrl)) {
                        isPlaying = true;
                    }
                } else if (play.musicType == 0 && model.isOnline) {//在线铃声
                    if (model.resID == play.resID && model.type == play.type) isPlaying = true;
                }
            }
            return isPlaying;
        }

        /**
         * Paused counts for showing the indicator (next method) but not for starting the
         * animation.
         */
        @Override
        protected boolean isStartPlayingAnimation() {
            return Arrays.asList(Status.started, Status.playbackCompleted).contains(MusicPlayerServiceManager.getPlayerStatus());
        }

        @Override
        protected boolean isShowPlayingAnimation() {
            return Arrays.asList(Status.started, Status.playbackCompleted, Status.paused).contains(MusicPlayerServiceManager.getPlayerStatus());
        }

        /**
         * Walks only the rows held in the base class's view-to-model map, so it refreshes the
         * visible views without reloading data.
         */
        @Override
        public void refreshPlayState() {
            for (View contentView : veiw2obj.keySet()) {
                Object model = veiw2obj.get(contentView);
                if (model instanceof Favorite) {
                    Favorite favoyite = (Favorite) model;
                    // Each row's play-state control is kept as a view tag under the icon drawable
                    // id.
                    IPlayStateChangeable playStateChangeable = (IPlayStateChangeable) contentView.getTag(R.drawable.icon);
                    if (isPlaying(favoyite)) {
                        playStateChangeable.setPlayState(true);
                    } else {
                        playStateChangeable.setPlayState(false);
                    }
                }
            }
        }


        /**
         * Builds the row menu from a string array whose entries are "id;label". For online songs,
         * options 0, 1 and 2 are dropped when the song's flag does not allow that action. Local
         * songs always get the full local array.
         */
        @Override
        protected void onMenuItemClick(View v, final Favorite value) {
            ResManager res = ResManager.getInstance(getSherlockActivity());
            List<String> arrayList = null;
            if (value.isOnline) {// 在线试听
                // Copied into an ArrayList because Arrays.asList is fixed-size and iterator.remove
                // on it would throw UnsupportedOperationException.
                arrayList = new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.mylove_online)));
                // A throwaway PlayModel carrying only the flag, used only to ask the permission
                // checks.
                PlayModel playModel = new PlayModel();
                playModel.flag = value.flag;
                Iterator<String> iterator = arrayList.iterator();
                while (iterator.hasNext()) {
                    String[] menu = iterator.next().split(";");
                    // Entries that do not split into exactly two parts are kept as they are. A
                    // first part that is not an integer makes parseInt throw
                    // NumberFormatException.
                    if (menu.length == 2) {
                        int id = Integer.parseInt(menu[0]);
                        if (!playModel.allowCRBTListen() && id == 0) {
                            iterator.remove();
                        } else if (!playModel.allowRingListen() && id == 1) {
                            iterator.remove();
                        } else if (!playModel.allowDownloadMusic() && id == 2) {
                            iterator.remove();
                        }
                    }
                }
            } else {// 本地试听
                arrayList = Arrays.asList(res.getStringArray(R.array.mylove_local));
            }
            DialogManager.showListDialog(getSherlockActivity(), value.musicName, "DIALOG_ICON_MUSIC", arrayList, new DialogManager.IListItemClickListener() {
                @Override
                public boolean click(View v, int position, Object obj, int menuId) {
                    Context context = v.getContext();
                    // One PlayModel serves the preview, share and default-ring actions; the
                    // favorite's path fills both musicUrl and downloadUrl.
                    PlayModel playModel = new PlayModel();
                    playModel.musicName = value.musicName;
                    playModel.songerName = value.songerName;
                    playModel.resID = value.resID;
                    playModel.type = value.type;
                    playModel.musicUrl = value.path;
                    playModel.downloadUrl = value.path;
                    playModel.isPlaying = true;
                    switch (menuId) {
                        case 0:// 彩铃试听
                            // Type 2 is the ringback preview and type 3 the ring preview; both
                            // play in the sub player rather than the main player.
                            playModel.musicType = 2;
                            SubPlayer.show(context, Arrays.asList(playModel), false);
                            break;
                        case 1:// 铃声试听
                            playModel.musicType = 3;
                            SubPlayer.show(context, Arrays.asList(playModel), false);
                            break;
                        case 2:// 下载
                            // The download record copies name, artist, id, type and path; type is
                            // stored as resType.
                            DownloadInfo downInfo = new DownloadInfo();
                            downInfo.musicName = value.musicName;
                            downInfo.artist = value.songerName;
                            downInfo.resID = value.resID;
                            downInfo.resType = value.type;
                            downInfo.downloadUrl = value.path;
                            LocalMusicDownload.downloadMusic(getSherlockActivity(), downInfo);
                            break;
                        case 3:// 分享
                            AppUtil.share(context, AppUtils.getShareText(context, playModel));
                            break;
                        case 4:// 添加到播放列表
                            // The playlist entry also copies pinyin and isOnline, which PlayModel
                            // does not carry.
                            MusicInfo musicInfo = new MusicInfo();
                            musicInfo.musicName = value.musicName;
                            musicInfo.artist = value.songerName;
                            musicInfo.resID = value.resID;
                            musicInfo.type = value.type;
                            musicInfo.path = value.path;
                            musicInfo.pinyin = value.pinyin;
                            musicInfo.isOnline = value.isOnline;
                            ServiceManager.getInstance().addMusicToPlaylist(context, Arrays.asList(musicInfo), null);
                            break;
                        case 5:// 删除
                            // A nonzero msg.what reloads the list. The Handler is created inside
                            // the click callback, so the reload runs on that thread's looper.
                            ServiceManager.getInstance().delFavorite(context, Arrays.asList(value), new Handler() {
                                @Override
                                public void handleMessage(android.os.Message msg) {
                                    if (msg.what != 0) {
                                        initListView(LocalMusicLove.this.contentView);
                                    }
                                }
                            });
                            break;
                        case 6:// 设为默认铃声
                            // No callback is given, so this screen gets no result back.
                            ServiceManager.getInstance().setDefaultRing(context, playModel, null);
                            break;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Dereferences lsMylove and hintText, so it relies on initListView having bound them.
     * Invalidating with the saved scroll position redraws rows in the new skin without moving the
     * list.
     */
    @Override
    protected void setSkin() {
        SkinManager skinManager = SkinManager.getInstance();
        ResManager res = ResManager.getInstance(getSherlockActivity());
        skinManager.setStyle(lsMylove, "LIST_VIEW");
        hintText.setHintText(res.getString(R.string.no_fav));
        hintText.setHintImage(res.getDrawable(R.drawable.hint_img_list_empty));
        hintText.setBackgroundDrawable(AppUtils.getSkinDrawable(getSherlockActivity(), "MAIN_BG"));
        if(adapter != null){
            int scrollIndex = lsMylove.getFirstVisiblePosition(); // 记住当前位置
            adapter.notifyDataSetInvalidated();// 触发数据更新
            lsMylove.setSelection(scrollIndex); // 恢复浏览位置
        }
    }

    /**
     * Batch edit screen opened inside EmptyActivity by class name. Every action that completes
     * (add, delete, clear) finishes the activity from its callback, as does cancel.
     */
    public static class MyloveEdit extends AbsPlaylistEdit<Favorite> implements EmptyActivity.IShowInEmptyActivity {

        /**
         * Cached so createAdapter always returns the same instance and the button handlers read
         * selections from it.
         */
        private AbsPlaylistAdapter<Favorite> adapter;

        @Override
        protected String getTitle() {
            return getStrings(R.string.my_love);
        }

        @Override
        protected void initButton(View contextView) {
            // A single listener dispatches on the clicked view's id to add, delete, clear or
            // cancel.
            contextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btnPlaylistEditAdd:// 添加到场景
                            // Selected favorites are converted to MusicInfo, the same field
                            // mapping as the row menu's add action.
                            List<Favorite> selectModel = adapter.getSelectModel();
                            if (selectModel == null || selectModel.isEmpty()) {
                                Toast.makeText(getSherlockActivity(), R.string.select_adding_list, Toast.LENGTH_SHORT).show();
                            } else {
                                List<MusicInfo> musicInfoList = new ArrayList<MusicInfo>();
                                for (Favorite favorite : selectModel) {
                                    MusicInfo musicInfo = new MusicInfo();
                                    musicInfo.resID = favorite.resID;
                                    musicInfo.type = favorite.type;
                                    musicInfo.musicName = favorite.musicName;
                                    musicInfo.artist = favorite.songerName;
                                    musicInfo.path = favorite.path;
                                    musicInfo.pinyin = favorite.pinyin;
                                    musicInfo.isOnline = favorite.isOnline;
                                    musicInfoList.add(musicInfo);
                                }
                                ServiceManager.getInstance().addMusicToPlaylist(getSherlockActivity(), musicInfoList, new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        getSherlockActivity().finish();
                                    }
                                });
                            }
                            break;
                        case R.id.btnPlaylistEditDel:// 删除
                            // Selection is checked before the confirm dialog and read again when
                            // the user confirms.
                            List<Integer> indexList = adapter.getSelectIndexList();
                            if (indexList.size() > 0) {
                                DialogManager.showAlertDialog(getSherlockActivity(), getStrings(R.string.prompt), getStrings(R.string.sure_to_del_selected_song), getStrings(R.string.del), new DialogManager.IClickListener() {
                                    @Override
                                    public boolean click(Dialog dialog, View v) {
                                        List<Favorite> selectModel = adapter.getSelectModel();
                                        ServiceManager.getInstance().delFavorite(getSherlockActivity(), selectModel, new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                getSherlockActivity().finish();
                                            }
                                        });
                                        return true;
                                    }
                                }, getStrings(R.string.cancel), null);
                            } else {
                                Toast.makeText(getSherlockActivity(), R.string.select_res_to_del, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case R.id.btnPlaylistEditClear:// 清空
                            // The list to clear is re-queried from the database when the button is
                            // pressed and deleted in full on confirmation.
                            final List<Favorite> modelList = getModelList();
                            if (modelList.size() > 0) {
                                DialogManager.showAlertDialog(getSherlockActivity(), getStrings(R.string.prompt), getStrings(R.string.sure_to_clear_my_lova_lsit), getStrings(R.string.clear_up), new DialogManager.IClickListener() {
                                    @Override
                                    public boolean click(Dialog dialog, View v) {
                                        ServiceManager.getInstance().delFavorite(getSherlockActivity(), modelList, new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                getSherlockActivity().finish();
                                            }
                                        });
                                        return true;
                                    }
                                }, getStrings(R.string.cancel), null);
                            } else {
                                Toast.makeText(getSherlockActivity(), R.string.no_need_to_clear_list, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case R.id.btnPlaylistEditCancel://取消
                            getSherlockActivity().finish();
                            break;
                    }
                }
            });
        }

        @Override
        protected List<Favorite> getModelList() {
            // Same table and pinyin order as the browse list, read fresh on each call.
            return new DefaultDAO(getSherlockActivity()).queryToModel(Favorite.class, true, null, null, "pinyin asc");
        }


        @Override
        public Fragment getFragment() {
            // Returns a new instance each time, not this one.
            return new MyloveEdit();
        }

        @Override
        protected AbsPlaylistAdapter<Favorite> createAdapter() {
            // Built on first call from a fresh query, then reused.
            if (adapter == null)
                adapter = new MyloveEditAdapter(getModelList());
            return adapter;
        }
    }

    /**
     * Adapter for edit mode (true passed to the base class). Being static, it takes its context
     * and resources from each row view instead of the fragment.
     */
    private static class MyloveEditAdapter extends AbsPlaylistAdapter<Favorite> {
        public MyloveEditAdapter(List<Favorite> list) {
            super(list, true);
        }

        @Override
        protected void initItem(View contentView, int position, Favorite model) {
            TextView txtMusicName = (TextView) contentView.getTag(R.id.txtMusicName);
            txtMusicName.setText(model.musicName);
            TextView txtSingerName = (TextView) contentView.getTag(R.id.txtSingerName);
            txtSingerName.setText(TextUtils.isEmpty(model.songerName) ? contentView.getContext().getString(R.string.unknown) : model.songerName);
            // Same local-versus-online rule as the browse adapter: only a non-empty, non-network
            // path gets the local flag.
            if (TextUtils.isEmpty(model.path) || URLUtil.isNetworkUrl(model.path)) {
                //非本地的
                txtSingerName.setCompoundDrawables(null, null, null, null);
            } else {
                //本地的
                txtSingerName.setCompoundDrawables(null, null, ResManager.getInstance(contentView.getContext()).getDrawable(R.drawable.localmusic_flag), null);
                txtSingerName.setCompoundDrawablePadding(DataConvertUtil.dip2px(contentView.getContext(), 10));
            }
        }

        /**
         * Left empty, so edit-mode rows offer no row menu.
         */
        @Override
        protected void onMenuItemClick(View v, Favorite obj) {
        }

        /**
         * Same matching rules as MyloveAdapter.isPlaying: path for local playback, resID plus type
         * for online playback.
         */
        @Override
        protected boolean isPlaying(Favorite model) {
            boolean isPlaying = false;
            PlayModel play = ImusicApplication.getInstence().getPlayModel();
            if (play != null) {
                if (play.musicType == 1) {//本地音乐对比地址
                    if (model.path != null && model.path.equals(play.musicUrl)) {
                        isPlaying = true;
                    }
                } else if (play.musicType == 0 && model.isOnline) {//在线铃声
                    if (model.resID == play.resID && model.type == play.type) isPlaying = true;
                }
            }
            return isPlaying;
        }

        @Override
        protected boolean isStartPlayingAnimation() {
            return Arrays.asList(Status.started, Status.playbackCompleted).contains(MusicPlayerServiceManager.getPlayerStatus());
        }

        @Override
        protected boolean isShowPlayingAnimation() {
            // Same three states as the browse adapter, listed in a different order; order does not
            // matter for contains.
            return Arrays.asList(Status.started, Status.paused, Status.playbackCompleted).contains(MusicPlayerServiceManager.getPlayerStatus());
        }

        @Override
        public void refreshPlayState() {
            // Like the browse adapter, it updates only rows present in the base class's view map.
            for (View contentView : veiw2obj.keySet()) {
                Object model = veiw2obj.get(contentView);
                if (model instanceof Favorite) {
                    Favorite favoyite = (Favorite) model;
                    IPlayStateChangeable playStateChangeable = (IPlayStateChangeable) contentView.getTag(R.drawable.icon);
                    if (isPlaying(favoyite)) {
                        playStateChangeable.setPlayState(true);
                    } else {
                        playStateChangeable.setPlayState(false);
                    }
                }
            }
        }
    }

    /**
     * Refreshes only the playing indicators, keeping the scroll position. It does nothing until an
     * adapter exists, that is, until a load has found favorites.
     */
    private final BroadcastReceiver playStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                int scrollIndex = lsMylove.getFirstVisiblePosition(); // 记住当前位置
                adapter.refreshPlayState();
                lsMylove.setSelection(scrollIndex); // 恢复浏览位置
            }
        }
    };

    /**
     * The Handler is created when the fragment object is constructed, so onChange runs on that
     * thread's looper. Each change re-runs the full query against the fragment's current root
     * view.
     */
    private final ContentObserver favoriteObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            initListView(getView());
        }
    };

}
