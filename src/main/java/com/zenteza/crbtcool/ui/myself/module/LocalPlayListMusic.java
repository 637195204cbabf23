/*
 * Shows the songs of one playlist in a fragment, with a hint image when it is empty, an add-songs
 * button, an Edit action bar item and a menu for each song. show stores the PlayList and swaps
 * this fragment into the container. createView builds the views and registers a receiver for
 * play-state broadcasts, which onDestroyView removes. onResume reapplies the action bar and
 * reloads the list, so edits made in the add and edit screens show up on return. The inner adapter
 * marks the playing song by comparing each row with the application's PlayModel, and tapping a row
 * hands up to 200 songs around it to the main player on a background thread.
 */
package com.zenteza.crbtcool.ui.myself.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telmerex.globalLibrary.util.AppUtil;
import com.telmerex.model.MusicInfo;
import com.telmerex.model.PlayList;
import com.telmerex.model.PlayModel;
import com.telmerex.model.PlaylistManager;
import com.telmerex.util.ViewUtil;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.util.AppUtils;
import com.telmerex.util.DataConvertUtil;
import com.telmerex.util.ServiceManager;
import com.telmerex.view.HintImageView;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistAdapter;
import com.zenteza.crbtcool.ui.player.subPlayer.SubPlayer;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 我的音乐-----》歌单  界面
 * 
 */
public class LocalPlayListMusic extends BaseFragment {

	/**
	 * Created by the first non-empty load in initListView and afterwards only refilled; the
	 * receiver, the click listener and setSkin all check it for null first.
	 */
	private AbsPlaylistAdapter<MusicInfo> mAdapter;
	private View llHint;
	/**
	 * Set by show before the fragment is attached; the action bar title, the list loads and every
	 * menu action read it and assume it is non-null.
	 */
	private PlayList playList;
	private View contentView;
	private TextView btnAddMusic;
	private HintImageView hintImage;
	private ListView listView;

    // 上次点击菜单项的时间，用于防止重复点击
    private long lastClickMenuItemTime;

    /**
     * Keeps the scroll position while play indicators are redrawn: the first visible row is read
     * before refreshPlayState and restored with setSelection afterwards.
     */
    private final BroadcastReceiver playStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if(mAdapter != null){
                int pos = listView.getFirstVisiblePosition();
                mAdapter.refreshPlayState();
                listView.setSelection(pos);
            }
        }

    };

	

			
	
	/**
	 * 设置actionBar标题
	 */
	private void initActionBar() {
		// Called from onResume each time, so the title follows playList.name after returning from
		// other screens.
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		AppUtils.initActionBar(actionBar);
		actionBar.setTitle(playList.name);
		
		// Without this, onCreateOptionsMenu is not called and the Edit item never appears.
		setHasOptionsMenu(true);
	}

	/**
	 * 底部添加歌曲按钮
	 * 
	 * @param rootView
	 */
	private void initAddMusic(View rootView) {
		btnAddMusic = (TextView) rootView.findViewById(R.id.btnAddMusic);
		btnAddMusic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Songs added there appear here because onResume reloads the list.
				LocalPlayListAddMusic.show(getSherlockActivity(), playList);
			}
		});
	}

	/**
	 * 提示语设置
	 * 
	 * @param rootView
	 */
	private void initHint(View rootView) {
		llHint = rootView.findViewById(R.id.llHint);
		int p = ViewUtil.dip2px(getSherlockActivity(), 10);
		llHint.setPadding(p, p, p, p);
	}

	/**
	 * 真正的歌曲列表
	 * 
	 * @param rootView
	 */
	private void initListView(View rootView) {

        // Views are looked up only on the first call; later calls from onResume and after a delete
        // reuse them and only reload the data.
        if(listView== null)
            listView = (ListView) rootView.findViewById(R.id.playlist);
		List<MusicInfo> list = PlaylistManager.getMusicList(getSherlockActivity(), playList);
		
		// 提示图片设置
		if(hintImage == null)
            hintImage= (HintImageView) rootView.findViewById(R.id.hintText);

        // A null or empty list shows the hint image and hides the ListView; any other list does
        // the opposite.
        if (list == null || list.size() == 0) {
            hintImage.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            hintImage.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // The adapter is bound once; later loads replace its list and call
            // notifyDataSetInvalidated so every row is rebuilt.
            if (mAdapter == null) {
                mAdapter = new MyAdapter(list);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.setList(list);
                mAdapter.notifyDataSetInvalidated();
            }
        }

		
		// 歌曲列表点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// mAdapter stays null while the playlist has been empty since the first load, so a
				// click then does nothing.
				if (mAdapter == null || !(mAdapter instanceof MyAdapter)) {
					return;
				}
				((MyAdapter) mAdapter).playMusic(position);
			}
		});
	}
	
	@Override
	public View createView() {
		
		// Inflated through SkinManager so the layout picks up the current skin.
		contentView = SkinManager.getInstance().layoutInflate(
				getSherlockActivity(), R.layout.playlist_music);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		
		initHint(contentView);
		initAddMusic(contentView);
        initListView(contentView);
        
        //注册播放状态变化的广播
        getSherlockActivity().registerReceiver(this.playStatusChangeReceiver, new IntentFilter(
                "com.zenteza.brctcool.play.statechanged"));
        return contentView;
	}
	
	//创建自己的menu，主要是编辑按钮
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item has no id; onOptionsItemSelected recognises it by the title "Edit".
		menu.add("Edit").setIcon(ResManager.getInstance(getSherlockActivity()).getDrawable(R.drawable.playlist_edit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	public void onDestroyView() {
		super.onDestroyView();
		getSherlockActivity().unregisterReceiver(this.playStatusChangeReceiver);
	}
	
	//edit点击事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home pops this fragment off the back stack. Edit on an empty playlist only shows a toast
		// instead of opening the editor.
		if(item.getItemId() == android.R.id.home) {
			getSherlockActivity().getSupportFragmentManager().popBackStack();
		}else if ("Edit".equals(item.getTitle())) {
			List<MusicInfo> infos = PlaylistManager.getMusicList(getSherlockActivity(), playList);
			if(infos == null || infos.isEmpty()){
				Toast.makeText(getSherlockActivity(), R.string.no_data_no_editing, Toast.LENGTH_SHORT).show();
				return true;
			}
			LocalPlayListMusicEdit.show(getSherlockActivity(), playList);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
		// Reached only from the home branch.
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, refreshing both the title and the songs.
		initActionBar();
		initListView(contentView);
		
	}

	/**
	 * 适配类，主要是歌曲的名字 歌手姓名，歌曲的类型（网络，本地),歌曲列表长按的弹出菜单
	 * 
	 * 
	 */
	private class MyAdapter extends AbsPlaylistAdapter<MusicInfo> {

		/**
		 * Upper bound on the songs passed to the player in one playMusic call.
		 */
		private static final int PLAY_LIST_MUSIC_MAX_SIZE = 200;

		public MyAdapter(List<MusicInfo> list) {
			super(list, false);
		}

		@Override
		protected void initItem(View convertView, int position, MusicInfo obj) {
			TextView txtMusicName = (TextView) convertView
					.getTag(R.id.txtMusicName);
			txtMusicName.setText(obj.musicName);

			TextView txtSingerName = (TextView) convertView
					.getTag(R.id.txtSingerName);

			// A blank or "<unknown>" artist is shown as the localized unknown string.
			txtSingerName.setText(TextUtils.isEmpty(obj.artist)
					|| "<unknown>".equals(obj.artist) ? getStrings(R.string.unknown)
					: obj.artist);
			
			// An empty path or a network URL counts as online and gets no marker; any other path
			// is a local file and gets the localmusic_flag drawable on the right. This is skipped
			// while the fragment has no activity, since ResManager needs one.
			if (TextUtils.isEmpty(obj.path) || URLUtil.isNetworkUrl(obj.path)) {
				// 网络音乐
				txtSingerName.setCompoundDrawables(null, null, null, null);
			} else {
				// 本地音乐
				if(getSherlockActivity() != null){
					txtSingerName.setCompoundDrawables(
							null,
							null,
							 ResManager.getInstance(getSherlockActivity()).getDrawable(
											 R.drawable.localmusic_flag), null);
					txtSingerName.setCompoundDrawablePadding( DataConvertUtil.dip2px(getSherlockActivity(), 10));
				}
			}
		}

		@Override
		protected boolean isPlaying(MusicInfo obj) {
			// For musicType 1 (local) the paths must match. For musicType 0 (online) resID and
			// type must match and the row itself must be online, so a local file with the same ids
			// is not marked. Any other musicType never matches.
			PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
			if (playModel != null) {
				if(playModel.musicType == 1){ // 本地歌曲
					if(playModel.musicUrl != null && playModel.musicUrl.equals(obj.path)){
						return true;
					}
				}else if(playModel.musicType == 0){ // 在线歌曲
					if (playModel.resID == obj.resID
						&& playModel.type == obj.type
						&& (TextUtils.isEmpty(obj.path) || URLUtil.isNetworkUrl(obj.path))) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		protected void onMenuItemClick(View v, final MusicInfo obj) {
			// Opens within 1500 ms of the previous one are ignored; a second tap 1200 ms later
			// returns at once.
			if (System.currentTimeMillis() - lastClickMenuItemTime < 1500) {
				return;
			}
			lastClickMenuItemTime = System.currentTimeMillis();

			ResManager res = ResManager.getInstance(getSherlockActivity());
			List<String> lists = null;
			// Songs with a positive resID get the online entries, copied into an ArrayList because
			// the list from Arrays.asList cannot be shrunk through its iterator. The local entries
			// are used as is and never modified.
			if (obj.resID > 0) {
				lists = new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.myplaylist_music_online)));
				Iterator<String> iterator = lists.iterator();
				while (iterator.hasNext()) {
					String str = iterator.next();
					// Entries prefixed "1;" are dropped when allowCRBTListen is false, and those
					// prefixed "2;" when allowRingListen is false.
					if (str.startsWith("1;")) { // 彩贝推荐
						if (!obj.allowCRBTListen()) {
							iterator.remove(); // 禁止试听的歌曲，不能添加到彩贝推荐
						}
					}

					if (str.startsWith("2;")) { // 彩铃推荐
						if (!obj.allowRingListen()) {
							iterator.remove(); // 禁止试听的歌曲，不能添加到彩铃推荐
						}
					}
				}
			} else {
				lists = Arrays.asList(res.getStringArray(R.array.myplaylist_music_local));
			}

			DialogManager.showListDialog(getSherlockActivity(), obj.musicName,
					"DIALOG_ICON_MUSIC",
					lists, new DialogManager.IListItemClickListener() {
						@Override
						public boolean click(View view, int pos, Object tag,
								int resId) {
							final SherlockFragmentActivity act = getSherlockActivity();
							// Built from the song for every choice, though only actions 1 to 3 use
							// it.
							PlayModel playModel = new PlayModel();
							playModel.musicName = obj.musicName;
							playModel.songerName = obj.artist;
							playModel.resID = obj.resID;
							playModel.type = obj.type;
							playModel.musicUrl = obj.path;
							playModel.isPlaying = true;

							// resId selects the action. 1 and 2 open SubPlayer with this song
							// alone, as musicType 2 or 3, clearing the URL of a song that is not
							// online. 3 shares text built from the model. 4 deletes the song from
							// this playlist. 5 adds it to a playlist without a reply handler.
							switch (resId) {
							case 1: // 推荐彩贝
								if (!obj.isOnline) {
									playModel.musicUrl = "";
								}
								playModel.musicType = 2;
								SubPlayer.show(act, Arrays.asList(playModel),
										false);
								break;
							case 2:// 推荐彩铃
								if (!obj.isOnline) {
									playModel.musicUrl = "";
								}
								playModel.musicType = 3;
								SubPlayer.show(act, Arrays.asList(playModel),
										false);
								break;
							case 3:// 分享
								AppUtil.share(
										act,
										AppUtils.getShareText(act,
												playModel));
								break;
							case 4:// 从列表删除
								ServiceManager.getInstance()
										.delMusicFromPlaylist(
												act,
												playList,
												Arrays.asList(obj),
												new Handler() {
													public void handleMessage(
															Message msg) {
														// what 1 means success: the list is reloaded from
														// PlaylistManager so the deleted row disappears. Any
														// other value only shows the failure toast.
														if (msg.what == 1) {
															initListView(contentView);
															Toast.makeText(
																	act,
																	R.string.delete_song_success,
																	Toast.LENGTH_SHORT)
																	.show();
														} else {
															Toast.makeText(
																	act,
																	R.string.delete_song_fail,
																	Toast.LENGTH_SHORT)
																	.show();
														}
													};
												});
								break;
							case 5: // 添加到歌单
								ServiceManager.getInstance().addMusicToPlaylist(act, Arrays.asList(obj), null);
								break;
							}
							return true;

						}
					});
		}

		protected boolean isStartPlayingAnimation() {
			// Animates only while started or playbackCompleted; isShowPlayingAnimation also counts
			// paused, so a paused song keeps its indicator without motion.
			List<Status> states = Arrays.asList(Status.started,
					Status.playbackCompleted);
			Status curstate = MusicPlayerServiceManager.getPlayerStatus();
			return states.contains(curstate);
		}

		protected boolean isShowPlayingAnimation() {
			List<Status> states = Arrays.asList(Status.started,
					Status.playbackCompleted, Status.paused);
			Status curstate = MusicPlayerServiceManager.getPlayerStatus();
			return states.contains(curstate);
		}

		public void playMusic(final int index) {
			final MusicInfo playObj = (MusicInfo) getItem(index);
			// Songs not allowed for listening only produce a toast; no thread is started.
			if (!playObj.allowMusicListen()) {
				Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.the_song_no_listener), Toast.LENGTH_SHORT).show();
				return;
			}
			// PlayModels are built off the UI thread, then handed to the main player as one list.
			new Thread() {
				public void run() {
					List<PlayModel> playmodeList = new ArrayList<PlayModel>();
					List<MusicInfo> musicList = getList();
					int startIndex = 0;
					int endIndex = musicList.size() - 1;
					// Longer lists are cut to 200 songs. With 300 songs: tapping index 250 leaves
					// 50 to the end, so 150 are taken before it (100..299). Tapping index 50
					// leaves 250, so the window is 50..249. Tapping index 100 leaves exactly 200
					// (100..299). Lists of 200 or fewer are sent whole.
					if (musicList.size() > PLAY_LIST_MUSIC_MAX_SIZE) {
						if (endIndex - index + 1 < PLAY_LIST_MUSIC_MAX_SIZE) { // 当前歌曲到歌单末尾的歌曲数小于最大播放长度，向前补足
							startIndex = index - (PLAY_LIST_MUSIC_MAX_SIZE - (endIndex - index + 1)); 
							if (startIndex < 0) {
							   startIndex = 0; 
							}
						} else if (endIndex - index + 1 > PLAY_LIST_MUSIC_MAX_SIZE){ // 当前歌曲到歌单末尾的歌曲数大于最大播放长度，截断末尾
							startIndex = index;
							endIndex = startIndex + PLAY_LIST_MUSIC_MAX_SIZE - 1;
						} else {
							startIndex = index;
						}
					}

					for (int i = startIndex; i <= endIndex; i++) {
						MusicInfo obj = musicList.get(i);
						PlayModel playModel = new PlayModel();
						playModel.resID = obj.resID;
						playModel.type = obj.type;
						playModel.musicName = obj.musicName;
						playModel.songerName = obj.artist;
						// 0 for online and 1 for local, by the same path rule as initItem;
						// isPlaying relies on these values.
						playModel.musicType = TextUtils.isEmpty(obj.path)|| URLUtil.isNetworkUrl(obj.path) ? 0 : 1;
						playModel.musicUrl = obj.path;
						playModel.downloadUrl = obj.path;
						// Identity comparison marks exactly the tapped row as the one to start.
						playModel.isPlaying = playObj == obj;

						playmodeList.add(playModel);
					}
					ImusicApplication.getInstence().getMainPlayer().playMusic(playmodeList);

				};
			}.start();

		}
		
		public void refreshPlayState() {
            // Walks veiw2obj, the adapter's view-to-song map, and sets the IPlayStateChangeable
            // stored under tag R.drawable.icon on each bound row, without rebuilding the list.
            Iterator<View> iterator = mAdapter.veiw2obj.keySet().iterator();
            while (iterator.hasNext()) {
                View view = iterator.next();
                Object obj = mAdapter.veiw2obj.get(view);
                if (obj instanceof MusicInfo) {
                    MusicInfo musicinfo = (MusicInfo) obj;
                    IPlayStateChangeable playState = (IPlayStateChangeable) view.getTag(R.drawable.icon);
                    if (this.isPlaying(musicinfo)) {
                    	playState.setPlayState(true);
                    } else {
                    	playState.setPlayState(false);
                    }
                }
            }
        }



	}
	
	@Override
	protected void setSkin() {
		// Reapplies skin styles; the adapter is invalidated so rows redraw in the new skin.
		SkinManager sm = SkinManager.getInstance();
		ResManager.getInstance(getSherlockActivity());
		sm.setStyle(btnAddMusic, "HINTBAR");
		sm.setStyle(listView, "LIST_VIEW");
		sm.setStyle(llHint, "TEXT_2");
		sm.setStyle(llHint, "LIST_ITEM");
		// Set after both styles, so the HINTBAR__BG drawable is the background llHint ends up
		// with.
		llHint.setBackgroundDrawable(AppUtils.getSkinDrawable(
				getSherlockActivity(), "HINTBAR__BG"));
		if (mAdapter != null) {
			mAdapter.notifyDataSetInvalidated();
		}
		hintImage.setBackgroundDrawable(AppUtils.getSkinDrawable(getSherlockActivity(), "MAIN_BG"));
	}

	public void show(SherlockFragmentActivity activity,
			PlayList playList) {

		// Must be set before the transaction, because the views and the title read it. The back
		// stack entry lets back and home return to the previous fragment, and
		// commitAllowingStateLoss lets the commit go through even after the activity has saved its
		// state.
		this.playList = playList;

		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.fmMiniOther, this).addToBackStack(null)
				.commitAllowingStateLoss();
	}
}
