/*
 * Shows the music stored on the device in one of four views, chosen from the action bar's
 * drop-down list: all songs, artists, albums or folders. Opening an artist, album or folder row
 * lists that group's songs. Each reload goes through initListView, which starts an asynchronous
 * fetch from MusicInfoManager and disables the list. updateListViewHandler then takes the result,
 * resolves the opened group, applies the search text, and binds MyAdapter. The state shared
 * between these steps is navigateIndex, isShowSub, itemStr, searchStr and data. The content
 * observer, play-model listener and broadcast receiver are registered in createView and must be
 * removed in onDestroyView.
 */
package com.zenteza.crbtcool.ui.myself.module;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.AppUtil;
import com.telmerex.globalLibrary.util.FileUtil;
import com.telmerex.globalLibrary.util.MediaUtil;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.globalLibrary.util.Pinyin4JUtil;
import com.telmerex.model.MusicInfo;
import com.telmerex.model.MusicInfoManager;
import com.telmerex.model.PlayModel;
import com.telmerex.util.ViewUtil;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetAlbum;
import com.telmerex.net.imusic.CmdGetSinger;
import com.telmerex.util.AppUtils;
import com.telmerex.util.NetworkDrawable;
import com.telmerex.util.ServiceManager;
import com.telmerex.view.PinyinNavigate;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.ui.IOnKeyDown;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.player.db.PlayInfoManager;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistAdapter;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 本地音乐列表界面.
 */
public class LocalMusciSdcard extends BaseFragment implements
        com.actionbarsherlock.app.ActionBar.OnNavigationListener, IOnKeyDown {
    /**
     * The constants index the drop-down built from R.array.locations, because
     * onNavigationItemSelected stores the chosen position directly in navigateIndex, so their
     * order must match that array.
     */
    public static final int NAVIGATE_ALL = 0;
    public static final int NAVIGATE_ARTIST = 1;
    public static final int NAVIGATE_ALBUM = 2;
    public static final int NAVIGATE_FOLDER = 3;

    /**
     * Root view inflated in createView. initListView, initNavigate and the reload callbacks look
     * up their child views through it, so none of them may run before createView.
     */
    private View contentView;
    private ListView listView;
    /**
     * Created on the first load that returns rows and reused afterwards through setList, so the
     * list keeps one adapter for the life of the view.
     */
    private AbsPlaylistAdapter mAdapter;
    /**
     * Rows currently shown, all of one kind. They are MusicInfo songs in the all-songs view or
     * inside a group, and Artist, Album or Folder objects otherwise. The list is replaced as a
     * whole on each load, and row positions index straight into it.
     */
    private List data;
    /**
     * These three menu items stay null until onCreateOptionsMenu runs, which is why
     * changeActionBarItem does nothing before then.
     */
    private MenuItem miMenu;
    private MenuItem miEdit;
    private MenuItem miSearch;
    /**
     * Text typed in the search action view. Null or empty means no filtering.
     */
    private String searchStr;
    private PinyinNavigate navigate;
    /**
     * Progress dialog for a media scan. It is non-null from the moment the scan starts until the
     * database update after it ends. While it exists, choosing scan again only reshows it and
     * starts no second scan.
     */
    private ProgressDialog scanDialog;
    /**
     * Holds at most one entry, mapping scanDialog to the activity that created it. Showing and
     * dismissing check that this activity is not finishing first. The map is cleared whenever the
     * dialog is created or discarded.
     */
    private HashMap<Object, Activity> dialogMap = new HashMap<Object, Activity>();
    /**
     * Static, so it outlives this fragment and is shared by every instance. It maps an artist or
     * album name to a picture URL returned by the server. One map serves both kinds, so an artist
     * and an album with the same name share an entry.
     */
    private static final Map<String, String> imageCache = new HashMap<String, String>();

    /**
     * Updates the playing indicator on visible rows when the play-state broadcast registered in
     * createView arrives. Before the first load there is no adapter, so nothing happens.
     */
    private final BroadcastReceiver playStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (mAdapter != null) {
                mAdapter.refreshPlayState();
            }
        }
    };

    /**
     * Built with a null handler, so onChange runs on the thread that delivers the change rather
     * than on the main thread. The reload is therefore posted to the UI thread before it touches
     * any views.
     */
    private final ContentObserver musicInfoObservable = new ContentObserver(
            null) {
        public void onChange(boolean selfChange) {
            getSherlockActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initListView(contentView);
                }
            });
        }
    };

    /**
     * Marks the current song again when the play model changes. Invalidating the adapter redraws
     * every row, and the first visible position is read beforehand and reselected afterwards so
     * the list keeps its scroll position.
     */
    private final ImusicApplication.PlayModelChangeListener playModelChangeListener = new ImusicApplication.PlayModelChangeListener() {
        @Override
        public void playModelChange(PlayModel playModel) {
            if (mAdapter != null) {
                int firstPosition = listView.getFirstVisiblePosition();
                mAdapter.notifyDataSetInvalidated();
                listView.setSelection(firstPosition);
            }
        }
    };

    /**
     * Inside a group only the edit item shows. At the top level the overflow menu and search show
     * instead. Call this after every change of isShowSub so the action bar matches the list.
     */
    private void changeActionBarItem() {
        if (miEdit == null || miMenu == null || miSearch == null) {
            return;
        }
        if (isShowSub) {
            miEdit.setVisible(true);
            miMenu.setVisible(false);
            miSearch.setVisible(false);
        } else {
            miEdit.setVisible(false);
            miMenu.setVisible(true);
            miSearch.setVisible(true);
        }
    }

    /**
     * Key of the opened group: the name for an artist or album, the path for a folder.
     * updateListViewHandler matches it on each reload to find that group again in a fresh
     * top-level list.
     */
    private String itemStr;
    /**
     * True while the songs of one artist, album or folder are shown instead of the group list.
     */
    private boolean isShowSub = false;
    private int navigateIndex = NAVIGATE_ALL;// 从哪一项导航过来的。0所有歌曲，1歌手，2专辑，3文件夹

    /**
     * Switches the action bar to list navigation with the entries of R.array.locations, with this
     * fragment as the callback. setHasOptionsMenu is needed for onCreateOptionsMenu to be called.
     */
    private void initActionBar() {
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.show();
        AppUtils.initActionBar(actionBar);
        actionBar.setDisplayShowTitleEnabled(false);
        this.setHasOptionsMenu(true);
        ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
                getActivity(), R.array.locations,
                R.layout.sherlock_spinner_item);
        list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(list, this);
    }

    /**
     * The single reload path, called on resume, on view change, on each search keystroke, on
     * database change, after a scan, after a deletion and when leaving a group. It always fetches
     * the top-level list for navigateIndex, even inside a group, and leaves it to
     * updateListViewHandler to pick out the group. The click listener is replaced on every call.
     */
    private void initListView(View contentView) {
        if (listView == null) {
            listView = (ListView) contentView.findViewById(R.id.lvMusic);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // initItem stores the row's bound object as a tag under the view's own id, so this
                // recovers the song or group that was clicked.
                Object obj = view.getTag(view.getId());
                // Clicks are dropped while a load is pending, so a position is never used against
                // a list that is about to be replaced.
                if (!listView.isEnabled()) {
                    return;
                }
                // A song click plays a window of at most PLAY_LIST_MUSIC_MAX_SIZE rows that
                // contains the clicked song, provided its file still exists.
                if (obj instanceof MusicInfo) {
                    MusicInfo info = (MusicInfo) obj;
                    if (FileUtil.fileExists(info.path)) {
                        List<PlayModel> list = new ArrayList<PlayModel>();
                        // Example with 500 rows. Clicking position 450 leaves 50 rows from there
                        // to the end, fewer than 200, so start = 450 - 150 = 300 and the window is
                        // 300..499. Clicking position 10 leaves 490, so end = 10 + 199 = 209 and
                        // the window is 10..209. With 150 rows or fewer, every row is used.
                        int start = 0, end = data.size() - 1;
                        if (data.size() > PLAY_LIST_MUSIC_MAX_SIZE) {
                            if (end - position + 1 < PLAY_LIST_MUSIC_MAX_SIZE) {// 如果剩余的歌曲小于200首
                                start = position - (PLAY_LIST_MUSIC_MAX_SIZE - (end - position + 1));
                                if (start < 0) {
                                    start = 0;
                                }
                            } else {// 如果剩余的歌曲不少于200首
                                if (end - position + 1 > PLAY_LIST_MUSIC_MAX_SIZE) {
                                    end = position + PLAY_LIST_MUSIC_MAX_SIZE - 1;
                                }
                                start = position;
                            }
                        }
                        // Only MusicInfo rows become play models. The clicked song is flagged by
                        // reference equality with the clicked object. musicType 1 is the value
                        // that MyAdapter.isPlaying checks for local songs.
                        for (int i = start; i <= end; i++) {
                            Object obj1 = data.get(i);
                            if (obj1 instanceof MusicInfo) {
                                MusicInfo info1 = (MusicInfo) obj1;
                                PlayModel model = new PlayModel();
                                model.musicName = info1.musicName;
                                model.songerName = info1.artist;
                                model.musicUrl = info1.path;
                                model.musicType = 1;
                                model.isPlaying = info1 == obj;
                                list.add(model);
                            }
                        }
                        // The setHasGetRundom flag on PlayInfoManager is reset before the new list
                        // goes to the main player.
                        PlayInfoManager.getInstence(getActivity()).setHasGetRundom(false);
                        ImusicApplication.getInstence().getMainPlayer().playMusic(list);
                    } else {
                        AppUtils.showToast(getSherlockActivity(),
                                getStrings(R.string.song_is_not_exist));
                    }
                } else {
                    // A group click enters that group: it records the key that
                    // updateListViewHandler will look for, hides search and the overflow menu, and
                    // reloads.
                    isShowSub = true;
                    changeActionBarItem();
                    if (obj instanceof MusicInfoManager.Album) {
                        itemStr = ((MusicInfoManager.Album) obj).name;
                    } else if (obj instanceof MusicInfoManager.Artist) {
                        itemStr = ((MusicInfoManager.Artist) obj).name;
                    } else if (obj instanceof MusicInfoManager.Folder) {
                        itemStr = ((MusicInfoManager.Folder) obj).path;
                    }
                    initListView(LocalMusciSdcard.this.contentView);
                }
            }
        });
        // These views are looked up once and cached, because updateListViewHandler sets their
        // visibility on every load.
        if (hintText == null) {
            hintText = contentView.findViewById(R.id.hintText);
        }
        if (localMusicNavigate == null) {
            localMusicNavigate = contentView
                    .findViewById(R.id.localMusicNavigate);
        }

        // Each fetch delivers its list as msg.obj to updateListViewHandler. A navigateIndex
        // outside the four constants starts no fetch, so the list stays disabled.
        switch (navigateIndex) {
            case NAVIGATE_ALL:
                MusicInfoManager.getAllMusicInfo(getSherlockActivity(),
                        updateListViewHandler);
                break;
            case NAVIGATE_ARTIST:
                MusicInfoManager.getArtistList(getSherlockActivity(), updateListViewHandler);
                break;
            case NAVIGATE_ALBUM:
                MusicInfoManager.getAlbumList(getSherlockActivity(), updateListViewHandler);
                break;
            case NAVIGATE_FOLDER:
                MusicInfoManager.getFolderList(getSherlockActivity(), updateListViewHandler);
                break;
        }
        // The list is disabled after the fetch starts and is enabled again only when
        // updateListViewHandler has handled the result.
        listView.setEnabled(false);
    }

    /**
     * Builds one pinyin key per row, in row order, for the index bar. Folders are keyed by name,
     * not path. When data is null the bar is left as it was.
     */
    private void initNavigate(View contentView) {
        navigate = (PinyinNavigate) contentView
                .findViewById(R.id.localMusicNavigate);
        List<String> alpList = new ArrayList<String>();
        if (data != null) {
            for (Object object : data) {
                if (object instanceof MusicInfo) {
                    alpList.add(((MusicInfo) object).pinyin);
                    continue;
                }
                if (object instanceof MusicInfoManager.Album) {
                    alpList.add(Pinyin4JUtil
                            .converterToSpell(((MusicInfoManager.Album) object).name));
                    continue;
                }
                if (object instanceof MusicInfoManager.Artist) {
                    alpList.add(Pinyin4JUtil
                            .converterToSpell(((MusicInfoManager.Artist) object).name));
                    continue;
                }
                if (object instanceof MusicInfoManager.Folder) {
                    alpList.add(Pinyin4JUtil
                            .converterToSpell(((MusicInfoManager.Folder) object).name));
                }
            }
            navigate.setListViewAndPinyin(listView, alpList);
        }
    }

    /**
     * Keeps only the rows whose display name contains searchStr, ignoring case, so "love" keeps
     * "Lovely Day". The list is copied first so that removing rows never changes the list
     * MusicInfoManager returned or a group's musicInfoList. Folders are matched by name, and rows
     * of any other type have an empty name and are dropped.
     */
    private void search() {
        if (data != null && !TextUtils.isEmpty(searchStr)) {
            data = new ArrayList(data);
            Iterator<Object> iterator = data.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                String name = obj instanceof MusicInfo ? ((MusicInfo) obj).musicName
                        : obj instanceof MusicInfoManager.Artist ? ((MusicInfoManager.Artist) obj).name
                        : obj instanceof MusicInfoManager.Album ? ((MusicInfoManager.Album) obj).name
                        : obj instanceof MusicInfoManager.Folder ? ((MusicInfoManager.Folder) obj).name
                        : "";
                // A row with a null name throws here. The exception is caught, so that row is kept
                // instead of being removed.
                try {
                    if (!name.toLowerCase().contains(searchStr.toLowerCase())) {// 筛选的时候忽略大小写
                        iterator.remove();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private View hintText;
    private View localMusicNavigate;
    /**
     * Takes each loaded list. If a group is open it swaps in that group's songs, then filters by
     * the search text, toggles the hint, list and index bar, binds the adapter, and re-enables
     * clicks.
     */
    private Handler updateListViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            data = (List) msg.obj;
            // Finding the group by itemStr: an artist match stops the loop at the first hit. Album
            // and folder matches keep scanning, so the last match wins.
            if (isShowSub && data != null && !TextUtils.isEmpty(itemStr)) {
                boolean isContain = false;
                Iterator iterator = data.iterator();
                while (iterator.hasNext()) {
                    Object obj = iterator.next();
                    if (obj instanceof MusicInfoManager.Artist) {
                        MusicInfoManager.Artist artist = ((MusicInfoManager.Artist) obj);
                        if (itemStr.equals(artist.name)) {
                            LocalMusciSdcard.this.data = artist.musicInfoList;
                            isContain = true;
                            break;
                        }
                    } else if (obj instanceof MusicInfoManager.Album) {
                        MusicInfoManager.Album album = (MusicInfoManager.Album) obj;
                        if (itemStr.equals(album.name)) {
                            LocalMusciSdcard.this.data = album.musicInfoList;
                            isContain = true;
                        }
                    } else if (obj instanceof MusicInfoManager.Folder) {
                        MusicInfoManager.Folder folder = (MusicInfoManager.Folder) obj;
                        if (itemStr.equals(folder.path)) {
                            isContain = true;
                            LocalMusciSdcard.this.data = folder.musicInfoList;
                        }
                    }
                }
                // When the opened group is no longer in the fresh list, for example after all its
                // songs were deleted, the top-level group list is shown instead.
                if (!isContain) {
                    isShowSub = false;
                }
            }
            search();
            // The index bar appears only on the artist, album and folder group lists. It is hidden
            // for all songs and inside a group.
            localMusicNavigate
                    .setVisibility((navigateIndex == NAVIGATE_ALL || isShowSub) ? View.GONE
                            : View.VISIBLE);
            // An empty or null result shows the hint text and hides both the list and the index
            // bar.
            if (LocalMusciSdcard.this.data == null
                    || LocalMusciSdcard.this.data.isEmpty()) {
                hintText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                localMusicNavigate.setVisibility(View.GONE);
            } else {
                hintText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                if (mAdapter == null) {
                    mAdapter = new MyAdapter(LocalMusciSdcard.this.data);
                    listView.setAdapter(mAdapter);
                } else {
                    mAdapter.setList(LocalMusciSdcard.this.data);
                    mAdapter.notifyDataSetInvalidated();
                }
            }
            // Clicks are enabled again even when the result is empty, which ends the pending state
            // started in initListView.
            listView.setEnabled(true);
            // The index bar is rebuilt from the final filtered rows so its letters line up with
            // the list positions.
            initNavigate(contentView);
        }
    };

    /**
     * Inflates the skinned layout to fill its parent and registers three listeners: the content
     * observer on the MusicInfo URI with descendants included, the play-model listener and the
     * play-state receiver. onDestroyView removes all three. The first load is not started here but
     * in onResume.
     */
    @Override
    public View createView() {
        initActionBar();
        contentView = SkinManager.getInstance().layoutInflate(
                getSherlockActivity(), R.layout.localmusic_sdcard);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        getSherlockActivity().getContentResolver()
                .registerContentObserver(
                        DefaultDAO.getContentPresolverUri(getSherlockActivity(),
                                MusicInfo.class), true, musicInfoObservable);
        ImusicApplication.getInstence().playModelChangeListenerList
                .add(playModelChangeListener);
        getSherlockActivity().registerReceiver(
                playStatusChangeReceiver,
                new IntentFilter(
                        "com.zenteza.brctcool.play.statechanged"));
        return contentView;
    }

    /**
     * Builds the action bar items. Search is a collapsible action view holding an EditText. The
     * submenu holds edit (id 1) and scan (id 2), and a separate edit item has id 3.
     * onOptionsItemSelected dispatches on these ids.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ResManager rl = ResManager.getInstance(getSherlockActivity());

        final EditText edtSearch = new EditText(getSherlockActivity());
        edtSearch.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Every text change stores the text and runs a full reload, which then filters through
        // search().
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                searchStr = s.toString();
                initListView(LocalMusciSdcard.this.contentView);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        miSearch = menu
                .add(Menu.NONE, 0, 0, "search")
                .setIcon(
                        AppUtils.getSkinDrawable(getSherlockActivity(),
                                "ACTIONBAR_SEARCH")).setActionView(edtSearch);
        miSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Expanding search hides the overflow menu and sets a hint. Inside any group, and in the
        // all-songs view, the hint asks for a song name. On a group list it asks for that list's
        // kind of name.
        miSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                miMenu.setVisible(false);
                switch (navigateIndex) {
                    case NAVIGATE_ALL: {
                        edtSearch.setHint(getStrings(R.string.input_song_name));
                        break;
                    }
                    case NAVIGATE_ARTIST: {
                        if (isShowSub) {
                            edtSearch.setHint(getStrings(R.string.input_song_name));
                        } else {
                            edtSearch.setHint(getStrings(R.string.input_singer_name));
                        }
                        break;
                    }
                    case NAVIGATE_ALBUM: {
                        if (isShowSub) {
                            edtSearch.setHint(getStrings(R.string.input_song_name));
                        } else {
                            edtSearch.setHint(getStrings(R.string.input_album_name));
                        }
                        break;
                    }
                    case NAVIGATE_FOLDER: {
                        if (isShowSub) {
                            edtSearch.setHint(getStrings(R.string.input_song_name));
                        } else {
                            edtSearch.setHint(getStrings(R.string.input_file_name));
                        }
                        break;
                    }
                }

                // The action view has no layout yet when it expands, so focus and the soft
                // keyboard wait for the next layout pass. The listener removes itself so this
                // happens once per expansion.
                edtSearch
                        .getViewTreeObserver()
                        .addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        edtSearch.setFocusable(true);
                                        edtSearch.requestFocus();
                                        InputMethodManager imm = (InputMethodManager) edtSearch
                                                .getContext()
                                                .getSystemService(
                                                        Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(edtSearch, 0); // 开启软键盘

                                        edtSearch
                                                .getViewTreeObserver()
                                                .removeGlobalOnLayoutListener(
                                                        this);
                                    }
                                });

                getSherlockActivity()
                        .getSupportActionBar()
                        .setIcon(
                                AppUtils.getSkinDrawable(getSherlockActivity(),
                                        "HOME_AS_UP"));
                return true;
            }

            // Collapsing restores the items for the current view through changeActionBarItem.
            // Clearing the text fires afterTextChanged with an empty string, which reloads the
            // list without a filter.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                miMenu.setVisible(true);
                changeActionBarItem();
                edtSearch.setText("");
                InputMethodManager imm = (InputMethodManager) edtSearch
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
                return true;
            }
        });

        // The submenu's own item serves as the overflow icon, and changeActionBarItem toggles it
        // as miMenu.
        SubMenu subMenu1 = menu.addSubMenu("item");
        subMenu1.add(Menu.NONE, 1, 1, getStrings(R.string.edit));
        subMenu1.add(Menu.NONE, 2, 2, getStrings(R.string.scan));
        miMenu = subMenu1.getItem();
        miMenu.setIcon(AppUtils.getSkinDrawable(getSherlockActivity(),
                "ACTIONBAR_MENU"));
        miMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        miEdit = menu.add(Menu.NONE, 3, 3, getStrings(R.string.edit))
                .setIcon(rl.getDrawable(R.drawable.playlist_edit));
        miEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Applies the current view's visibility now that all three items exist.
        changeActionBarItem();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Undoes every registration made in createView and closes the index bar's overlay if one was
     * built.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getContentResolver().unregisterContentObserver(
                musicInfoObservable);
        ImusicApplication.getInstence().playModelChangeListenerList
                .remove(playModelChangeListener);
        getActivity().unregisterReceiver(playStatusChangeReceiver);
        if (navigate != null) {
            navigate.closeOverlay();
        }
    }

    /**
     * Any key routed here while a group is open returns to the group list and reports the key as
     * consumed. At the top level it returns false and lets the host handle the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eat = false;
        if (isShowSub) {
            isShowSub = false;
            initListView(contentView);
            changeActionBarItem();
            eat = true;
        }
        return eat;
    }

    /**
     * A new view always starts at its top level. The sub-list state and the group key are cleared
     * before reloading so the handler does not try to open a group from the previous view.
     */
    @Override
    public boolean onNavigationItemSelected(int location, long id) {
        navigateIndex = location;
        isShowSub = false;
        changeActionBarItem();
        itemStr = null;
        initListView(contentView);
        return true;
    }

    /**
     * Ids 1 and 3 open the editor, 2 starts a media scan, and home leaves a group or finishes the
     * activity. Any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandle = true;
        switch (item.getItemId()) {
            case 1:
            case 3: {
                // The editor receives the current view, group state and group key. It is refused
                // when the shown rows are empty, and those rows already include the search filter.
                if (data == null || data.isEmpty()) {
                    Toast.makeText(getSherlockActivity(), getStrings(R.string.no_music_in_local_no_edit),
                            Toast.LENGTH_SHORT).show();
                } else {
                    LocalMusicEdit.show(getSherlockActivity(), navigateIndex, isShowSub, itemStr);
                }
                break;
            }
            case 2: {
                if (!PhoneUtil.isHaveSDCard()) {
                    AppUtils.showToast(getSherlockActivity(),
                            getStrings(R.string.insert_sdCard));
                    return true;
                }
                // An existing scanDialog means a scan is still running, so it is shown again and
                // no second scan is started.
                if (scanDialog != null && getSherlockActivity() != null) {
                    scanDialog.show();
                } else if (getSherlockActivity() != null) {
                    MediaUtil.scanMedia(getSherlockActivity(),
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    // On scan start the dialog is created only once, remembering
                                    // the activity that owns it. It is shown only while that
                                    // activity is neither finishing nor restricted.
                                    if (msg.what == MediaUtil.MEDIA_SCANNER_STARTED) {// 开始扫描
                                        if (scanDialog == null
                                                && getSherlockActivity() != null) {
                                            dialogMap.clear();
                                            scanDialog = new ProgressDialog(
                                                    getSherlockActivity());
                                            scanDialog
                                                    .setMessage(getStrings(R.string.scanning));
                                            scanDialog
                                                    .setIndeterminate(true);
                                            dialogMap.put(scanDialog,
                                                    getSherlockActivity());
                                        }
                                        if (dialogMap != null
                                                && dialogMap
                                                .get(scanDialog) != null) {
                                            Activity aty = dialogMap
                                                    .get(scanDialog);
                                            if (aty != null
                                                    && !aty.isFinishing()
                                                    && !aty.isRestricted()) {
                                                scanDialog.show();
                                            }
                                        }
                                    } else if (msg.what == MediaUtil.MEDIA_SCANNER_FINISHED) {
                                        MusicInfoManager
                                                .updateFromSystemDB(
                                                        getSherlockActivity(),
                                                        new Handler() {
                                                            @Override
                                                            public void handleMessage(
                                                                    Message msg) {
                                                                switch (msg.what) {
                                                                    case 0: {
                                                                        // MediaUtil keeps its own static progress dialog. It
                                                                        // is dismissed and set to null here so it does not
                                                                        // stay on screen after the update.
                                                                        if (MediaUtil.progressDialog != null
                                                                                && MediaUtil.progressDialog
                                                                                .isShowing()) {
                                                                            MediaUtil.progressDialog
                                                                                    .dismiss();
                                                                            MediaUtil.progressDialog = null;
                                                                        }
                                                                        // The dialog is dismissed only if its activity is
                                                                        // still alive. It is always discarded and the map
                                                                        // cleared, so the next scan builds a new dialog.
                                                                        if (scanDialog != null) {
                                                                            if (dialogMap != null
                                                                                    && dialogMap
                                                                                    .get(scanDialog) != null) {
                                                                                Activity aty = dialogMap
                                                                                        .get(scanDialog);
                                                                                if (aty != null
                                                                                        && !aty.isFinishing()
                                                                                        && !aty.isRestricted()) {
                                                                                    scanDialog
                                                                                            .dismiss();
                                                                                }
                                                                            }
                                                                            scanDialog = null;
                                                                            dialogMap
                                                                                    .clear();
                                                                        }
                                                                        // The list reloads from the updated data, and the
                                                                        // toast appears only while the fragment is still
                                                                        // attached.
                                                                        initListView(LocalMusciSdcard.this.contentView);

                                                                        if (getSherlockActivity() != null) {
                                                                            Toast.makeText(getSherlockActivity(), R.string.song_scanned_over,
                                                                                    Toast.LENGTH_SHORT).show();
                                                                        }
                                                                        break;
                                                                    }
                                                                    // Any non-zero what is treated as a progress count
                                                                    // and formatted into R.string.update_count. The
                                                                    // dialog then switches to determinate mode and can
                                                                    // no longer be cancelled.
                                                                    default: {
                                                                        if (scanDialog != null) {
                                                                            scanDialog
                                                                                    .setMessage(String
                                                                                            .format(getSherlockActivity()
                                                                                                            .getString(
                                                                                                                    R.string.update_count),
                                                                                                    msg.what));
                                                                            scanDialog
                                                                                    .setCancelable(false);
                                                                            scanDialog
                                                                                    .setIndeterminate(false);
                                                                            scanDialog
                                                                                    .setCanceledOnTouchOutside(false);
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }, false);
                                    }
                                }
                            });
                }
                break;
            }
            // Inside a group, home returns to the group list. At the top level it closes the
            // activity.
            case android.R.id.home: {
                if (isShowSub) {
                    isShowSub = false;
                    initListView(contentView);
                    changeActionBarItem();
                } else {
                    getSherlockActivity().finish();
                }
                break;
            }
            default:
                isHandle = super.onOptionsItemSelected(item);
        }
        return isHandle;
    }

    /**
     * This is where the first load happens, and the list reloads each time the fragment returns to
     * the foreground. The menu may not exist yet here, in which case changeActionBarItem does
     * nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        initListView(contentView);
        changeActionBarItem();
    }

    /**
     * May run before initListView, so it finds the list view itself if it is not cached yet.
     */
    @Override
    protected void setSkin() {
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();

        ResManager ui = ResManager.getInstance(getSherlockActivity());
        SkinManager.getInstance().setStyle(contentView, "MAIN_BG");
        if (listView == null) {
            listView = (ListView) contentView.findViewById(R.id.lvMusic);
        }
        SkinManager.getInstance().setStyle(listView, "LIST_VIEW");
    }

    /**
     * Adapter for both song rows and group rows. The play indicator and the row menu are enabled
     * only where the rows are songs.
     */
    private class MyAdapter extends AbsPlaylistAdapter {
        public MyAdapter(List<?> l) {
            super(l, false);
        }

        /**
         * Only song rows have a menu. Its entries come from R.array.localmusic_popmenu, and the
         * index selects the action, so that array's order must match the cases below.
         */
        @Override
        protected void onMenuItemClick(View item, final Object obj) {
            if (obj instanceof MusicInfo) {
                final MusicInfo info = (MusicInfo) obj;
                ResManager rl = ResManager
                        .getInstance(getSherlockActivity());
                String[] list = rl.getStringArray(R.array.localmusic_popmenu);
                DialogManager.showListDialog(getSherlockActivity(),
                        info.musicName, "DIALOG_ICON_MUSIC",
                        Arrays.asList(list),
                        new DialogManager.IListItemClickListener() {
                            @Override
                            public boolean click(View view, int position,
                                                 Object obj, int index) {
                                switch (index) {
                                    case 0: {// 添加到播放列表
                                        ServiceManager
                                                .getInstance()
                                                .addMusicToPlaylist(
                                                        getSherlockActivity(),
                                                        Arrays.asList(info),
                                                        null);
                                        break;
                                    }
                                    case 1: {// 设为本机铃声
                                        // Unlike the play path in the click listener, the ringtone
                                        // model also carries the song's resID and type.
                                        PlayModel model = new PlayModel();
                                        model.resID = info.resID;
                                        model.type = info.type;
                                        model.musicUrl = info.path;
                                        model.musicName = info.musicName;
                                        model.songerName = info.artist;
                                        model.musicType = 1;
                                        ServiceManager.getInstance()
                                                .setDefaultRing(
                                                        getSherlockActivity(),
                                                        model, null);
                                        break;
                                    }
                                    case 2: {// 分享
                                        // The share template's #artist# placeholder becomes empty
                                        // when the artist is null, and #musicname# becomes the
                                        // song name.
                                        String msg = "";
                                        msg = rl.getString(R.string.share_text)
                                                .replace("#artist#",
                                                        info.artist == null ? "" : info.artist)
                                                .replace("#musicname#",
                                                        info.musicName);
                                        AppUtil.share(getSherlockActivity(), msg);
                                        break;
                                    }
                                    // Deletion needs confirmation in a dialog with a checkbox. The
                                    // checkbox state is passed as the last argument of
                                    // MusicInfoManager.remove. Cancel removes nothing.
                                    case 3: {
                                        View view1 = View
                                                .inflate(
                                                        getSherlockActivity(),
                                                        R.layout.remove_musicinfo_dialog,
                                                        null);
                                        final CheckBox checkBox = (CheckBox) view1
                                                .findViewById(R.id.remove_musicinfo_dialog_checkbox);
                                        checkBox.setButtonDrawable(AppUtils
                                                .getSkinDrawable(
                                                        getSherlockActivity(),
                                                        "CHECK_BOX_BG"));
                                        TextView txtContent = (TextView) view1
                                                .findViewById(R.id.remove_musicinfo_dialog_content);
                                        txtContent
                                                .setText(getStrings(R.string.whether_delete_this_song));
                                        TextView desc = (TextView) view1
                                                .findViewById(R.id.remove_musicinfo_dialog_checkbox_desc);
                                        desc.setText(getStrings(R.string.delete_local_file_right));
                                        SkinManager.getInstance().setStyle(
                                                txtContent, "TEXT_3");
                                        SkinManager.getInstance().setStyle(
                                                desc, "TEXT_2");
                                        DialogManager
                                                .showDialog(
                                                        getSherlockActivity(),
                                                        getStrings(R.string.prompt),
                                                        "DIALOG_ICON_TIP",
                                                        view1,
                                                        getStrings(R.string.sure),
                                                        new DialogManager.IClickListener() {
                                                            @Override
                                                            public boolean click(
                                                                    Dialog dialog,
                                                                    View view) {
                                                                List<MusicInfo> list = new ArrayList<MusicInfo>();
                                                                list.add(info);

                                                                // Runs when the removal reports back. It reloads the
                                                                // list, so the deleted row disappears, and resyncs
                                                                // the action bar, which matters if the reload left
                                                                // an emptied group.
                                                                Handler deleteMusicInfoHandler = new Handler() {
                                                                    @Override
                                                                    public void handleMessage(
                                                                            Message msg) {
                                                                        if (getSherlockActivity() != null) {
                                                                            Toast.makeText(getSherlockActivity(), R.string.delete_song_success,
                                                                                    Toast.LENGTH_SHORT).show();
                                                                        }
                                                                        initListView(LocalMusciSdcard.this.contentView);
                                                                        changeActionBarItem();
                                                                    }
                                                                };
                                                                MusicInfoManager
                                                                        .remove(getSherlockActivity(),
                                                                                list,
                                                                                deleteMusicInfoHandler,
                                                                                checkBox.isChecked());
                                                                return true;
                                                            }
                                                        },
                                                        getStrings(R.string.cancel),
                                                        null, null);
                                        break;
                                    }
                                }
                                return true;
                            }
                        });
            }
        }

        /**
         * The playing animation runs while the player status is started or playbackCompleted, and
         * is still for every other status.
         */
        @Override
        protected boolean isStartPlayingAnimation() {
            Status status = MusicPlayerServiceManager.getPlayerStatus();
            List<Status> list = Arrays.asList(Status.started,
                    Status.playbackCompleted);
            if (list.contains(status)) {
                return true;
            }
            return false;
        }

        /**
         * The animation and the row menu appear only where the rows are songs: in the all-songs
         * view or inside a group.
         */
        @Override
        protected boolean isShowPlayingAnimation() {
            return navigateIndex == NAVIGATE_ALL || isShowSub;
        }

        @Override
        protected boolean isShowMenuItem() {
            return navigateIndex == NAVIGATE_ALL || isShowSub;
        }

        /**
         * Fills an artist icon with a server picture. A cached URL is loaded directly. Otherwise a
         * CmdGetSinger request looks it up, and only a non-empty URL is cached, so a miss is
         * requested again on the next bind.
         */
        private void showArtist(final ImageView imgIcon, final String artist) {
            if (imageCache.containsKey(artist)) {
                NetworkDrawable.getNetworkDrawable(
                        getSherlockActivity(),
                        imageCache.get(artist),
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == 0) {
                                    if (msg.obj instanceof Drawable) {
                                        imgIcon.setImageDrawable((Drawable) msg.obj);
                                    }
                                }
                            }
                        });
            } else {
                CmdGetSinger cmd = new CmdGetSinger();
                cmd.request.singerName = artist;
                NetworkManager.getInstance().connector(
                        getSherlockActivity(),
                        cmd,
                        new QuietHandler(getSherlockActivity()) {
                            @Override
                            protected void networkEnd(Object retObj) {
                                if (retObj instanceof CmdGetSinger) {
                                    CmdGetSinger cmd = (CmdGetSinger) retObj;
                                    if (cmd.response == null
                                            || cmd.response.result == null) {
                                        return;
                                    }
                                    final String pic = cmd.response.result.resPic;
                                    if (!TextUtils.isEmpty(pic)) {
                                        imageCache.put(artist, pic);
                                        // Rows are recycled, so the picture is applied only if the
                                        // icon's tag, set by initItem, still names this artist and
                                        // no other artist has been bound to the row since the
                                        // request.
                                        if (imgIcon.getTag() instanceof String && ((String) imgIcon.getTag()).equals(artist)) {
                                            NetworkDrawable
                                                    .getNetworkDrawable(
                                                            context,
                                                            pic,
                                                            new Handler() {
                                                                @Override
                                                                public void handleMessage(
                                                                        Message msg) {
                                                                    if (msg.what == 0) {
                                                                        if (msg.obj instanceof Drawable) {
                                                                            imgIcon.setImageDrawable((Drawable) msg.obj);
                                                                        }
                                                                    }
                                                                }
                                                            });
                                        }
                                    }
                                }
                            }
                        });
            }
        }

        /**
         * Same cache-then-request flow as showArtist, keyed by album name through CmdGetAlbum,
         * with the same tag check before the picture is set.
         */
        private void showAlbum(final ImageView imgIcon, final String album) {
            if (imageCache.containsKey(album)) {
                NetworkDrawable.getNetworkDrawable(
                        getSherlockActivity(),
                        imageCache.get(album),
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == 0) {
                                    if (msg.obj instanceof Drawable) {
                                        imgIcon.setImageDrawable((Drawable) msg.obj);
                                    }
                                }
                            }
                        });
            } else {
                CmdGetAlbum cmd = new CmdGetAlbum();
                cmd.request.albumName = album;
                NetworkManager.getInstance().connector(
                        getSherlockActivity(),
                        cmd,
                        new QuietHandler(getSherlockActivity()) {
                            @Override
                            protected void networkEnd(Object retObj) {
                                if (retObj instanceof CmdGetAlbum) {
                                    CmdGetAlbum cmd = (CmdGetAlbum) retObj;
                                    if (cmd.response == null
                                            || cmd.response.result == null) {
                                        return;
                                    }
                                    final String pic = cmd.response.result.resPic;
                                    if (!TextUtils.isEmpty(pic)) {
                                        imageCache.put(album, pic);
                                        if (imgIcon.getTag() instanceof String && ((String) imgIcon.getTag()).equals(album)) {
                                            NetworkDrawable
                                                    .getNetworkDrawable(
                                                            context,
                                                            pic,
                                                            new Handler() {
                                                                @Override
                                                                public void handleMessage(
                                                                        Message msg) {
                                                                    if (msg.what == 0) {
                                                                        if (msg.obj instanceof Drawable) {
                                                                            imgIcon.setImageDrawable((Drawable) msg.obj);
                                                                        }
                                                                    }
                                                                }
                                                            });
                                        }
                                    }
                                }
                            }
                        });
            }
        }

        /**
         * A song row counts as playing when the current play model is a local one (musicType 1)
         * with the same path. Group rows never count as playing.
         */
        @Override
        protected boolean isPlaying(Object obj) {
            if (obj instanceof MusicInfo) {
                MusicInfo info = (MusicInfo) obj;
                PlayModel model = ImusicApplication.getInstence()
                        .getPlayModel();
                if (model != null && model.musicType == 1) {
                    return info.path != null && info.path.equals(model.musicUrl);
                }
                return false;
            }
            return false;
        }

        /**
         * Fills a row from its object. A song shows its title and artist, with an empty artist or
         * "<unknown>" replaced by the unknown string. A group shows its name with its song count
         * followed by R.string.count, while a folder shows its path. Child views are read from the
         * row's tags keyed by their ids.
         */
        @Override
        protected void initItem(View view, int position, Object obj) {
            String name = "";
            String description = getStrings(R.string.unknown);
            boolean isCollection = false;
            if (obj instanceof MusicInfo) {
                MusicInfo info = (MusicInfo) obj;
                name = info.musicName;
                description = TextUtils.isEmpty(info.artist)
                        || "<unknown>".equals(info.artist) ? description
                        : info.artist;
                isCollection = false;
            } else if (obj instanceof MusicInfoManager.Artist) {
                MusicInfoManager.Artist artist = (MusicInfoManager.Artist) obj;
                name = artist.name;
                description = artist.musicInfoList.size() + getStrings(R.string.count);
                isCollection = true;
            } else if (obj instanceof MusicInfoManager.Album) {
                MusicInfoManager.Album album = (MusicInfoManager.Album) obj;
                name = album.name;
                description = album.musicInfoList.size() + getStrings(R.string.count);
                isCollection = true;
            } else if (obj instanceof MusicInfoManager.Folder) {
                MusicInfoManager.Folder folder = (MusicInfoManager.Folder) obj;
                name = folder.name;
                description = folder.path;
                isCollection = true;
            }
            ImageView icon = (ImageView) view.getTag(R.id.imgIcon);
            TextView txtIndex = (TextView) view.getTag(R.id.txtIndex);
            if (isCollection) {
                icon.setVisibility(View.VISIBLE);
                ResManager rl = ResManager.getInstance(getSherlockActivity());
                ViewGroup.LayoutParams params = icon.getLayoutParams();
                // Artist icons are a fixed 42dp square so network pictures of any size line up.
                // Album and folder icons wrap their drawable and get 5dp of top padding.
                ViewGroup.LayoutParams param = params == null ? new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        : params;
                int dp42 = PhoneUtil.getInstance(getSherlockActivity()).dp2px(42);
                param.height = navigateIndex == NAVIGATE_ARTIST ? dp42
                        : ViewGroup.LayoutParams.WRAP_CONTENT;
                param.width = navigateIndex == NAVIGATE_ARTIST ? dp42
                        : ViewGroup.LayoutParams.WRAP_CONTENT;
                if (navigateIndex != NAVIGATE_ARTIST) {
                    icon.setPadding(0, ViewUtil.dip2px(getSherlockActivity(), 5), 0, 0);
                }
                icon.setLayoutParams(param);
                switch (navigateIndex) {
                    case NAVIGATE_ARTIST: {
                        icon.setImageDrawable(rl.getDrawable(R.drawable.localmusic_artist));
                        // The tag holds the artist name that showArtist compares against when its
                        // request returns, so it must be set before that call.
                        icon.setTag(name);
                        showArtist(icon, name);
                        break;
                    }
                    case NAVIGATE_ALBUM: {
                        Log.d("imusicv5","navigate_album..................");
                        rl.setImageDrawable(icon, "localmusic_album");
                        break;
                    }
                    case NAVIGATE_FOLDER: {
                        rl.setImageDrawable(icon, "localmusic_folder");
                        break;
                    }
                }
                // Group rows show an icon in place of the index number, and song rows show the
                // number in place of the icon.
                txtIndex.setVisibility(View.GONE);
            } else {
                txtIndex.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
            }
            ((TextView) view.getTag(R.id.txtMusicName)).setText(name);
            ((TextView) view.getTag(R.id.txtSingerName)).setText(description);
            // The bound object is stored under the row's own id, which is where the fragment's
            // click listener reads it.
            view.setTag(view.getId(), obj);
        }

        /**
         * Walks the adapter's veiw2obj map of row views to their bound objects and sets each row's
         * playing indicator, stored under the R.drawable.icon tag, from isPlaying.
         */
        @Override
        public void refreshPlayState() {
            Iterator<?> iterator = mAdapter.veiw2obj.keySet().iterator();
            while (iterator.hasNext()) {
                View view = (View) iterator.next();
                Object obj = mAdapter.veiw2obj.get(view);
                IPlayStateChangeable pv = (IPlayStateChangeable) view
                        .getTag(R.drawable.icon);
                if (isPlaying(obj)) {
                    pv.setPlayState(true);
                } else {
                    pv.setPlayState(false);
                }
            }
        }
    }

    /**
     * Upper bound on how many songs one click hands to the player, and the window size used in the
     * click listener.
     */
    private static final int PLAY_LIST_MUSIC_MAX_SIZE = 200;
}
