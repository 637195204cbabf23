/*
 * Lets the user pick entries from the local music library and either delete them or add them to a
 * playlist, shown inside EmptyActivity. show() packs a navigation index, a sub-list flag and an
 * item name into the launching intent, and onCreateView reads them back. getModelList uses those
 * values to choose between all songs, the artist, album or folder groups, or the songs inside one
 * named group. Selected entries are flattened into MusicInfo lists before they go to
 * ServiceManager or MusicInfoManager.remove. A broadcast receiver registered in onCreateView and
 * unregistered in onDestroy refreshes the playing indicator of the rows.
 */
package com.zenteza.crbtcool.ui.myself.module;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.model.MusicInfo;
import com.telmerex.model.MusicInfoManager;
import com.telmerex.model.PlayModel;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.util.AppUtils;
import com.telmerex.util.ServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistAdapter;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistEdit;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class LocalMusicEdit extends AbsPlaylistEdit<Object> implements EmptyActivity.IShowInEmptyActivity{
	/**
	 * When true, getModelList returns the songs of the one group named by itemStr instead of the
	 * list of groups.
	 */
	private boolean isShowSub = false;
	/**
	 * 0 all songs, 1 artists, 2 albums, 3 folders; -1 when the extra is absent, which falls to the
	 * default case and yields a null list.
	 */
	private int navigateIndex;
	private String title;
	/**
	 * Created lazily in createAdapter and reused afterwards; the click handlers check it for null
	 * before using it.
	 */
	private AbsPlaylistAdapter<Object> mAdapter;
	/**
	 * Matched against an artist name, an album name or a folder path, depending on navigateIndex.
	 */
	private String itemStr;
	/**
	 * Set when a delete is confirmed and cleared by the removal handler; while it is set, every
	 * edit button only shows a toast.
	 */
	private boolean isRemoving;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// These extras are written by show(); a missing title leaves getTitle returning null.
		Intent intent = getSherlockActivity().getIntent();
		title = intent.getStringExtra("title");
		navigateIndex = intent.getIntExtra("navigateIndex", -1);
		isShowSub = intent.getBooleanExtra("isSub", false);
		itemStr = intent.getStringExtra("itemStr");

		// The same activity must unregister this receiver, which onDestroy does.
		getSherlockActivity().registerReceiver(playStatusChangeReceiver, new IntentFilter("com.zenteza.brctcool.play.statechanged"));

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		if (playStatusChangeReceiver != null) {
			getSherlockActivity().unregisterReceiver(playStatusChangeReceiver);
		}
		super.onDestroy();
	}

	/**  * 显示
	 * @param navigateIndex
	 *            ,区分本地音乐页面
	 * @param isSub
	 *            ,isSub为true表示显示二级列表
	 * @param itemStr
	 *            : 二级列表的名称
	 */
	public static void show(Context context, int navigateIndex, boolean isSub,
			String itemStr) {
		// The title is always the local-music string, whatever navigateIndex is; className carries
		// this fragment's class name for EmptyActivity.
		Intent intent = new Intent(context, EmptyActivity.class);
		intent.putExtra("className", LocalMusicEdit.class.getName());
		intent.putExtra("navigateIndex", navigateIndex);
		intent.putExtra("title", context.getString(R.string.local_music));
		intent.putExtra("isSub", isSub);
		intent.putExtra("itemStr", itemStr);
		context.startActivity(intent);
	}

	@Override
	protected List getModelList() {
		// Stays null for an unknown index, or when no group matches itemStr in sub-list mode.
		List modelList = null;
		switch (navigateIndex) {
		// 所有
		case 0:
			modelList = MusicInfoManager.getAllMusicInfo(getSherlockActivity());
			break;
        // 艺人
		case 1:
			List<MusicInfoManager.Artist> artistList=MusicInfoManager.getArtistList(getSherlockActivity());
			// 如果需要显示二级列表，只显示当前艺人的信息
			if (isShowSub && !TextUtils.isEmpty(itemStr)) {
				for (MusicInfoManager.Artist artist : artistList) {
					if (itemStr.equals(artist.name)) {
						modelList = artist.musicInfoList;
						break;
					}
				}
			} else {
				modelList = artistList;
			}
			break;
         // 专辑
		case 2:
			modelList = MusicInfoManager.getAlbumList(getSherlockActivity());
			// 如果需要显示二级列表，只显示当前专辑的信息
			if (isShowSub && !TextUtils.isEmpty(itemStr)) {
				List<MusicInfoManager.Album> albumList = (List<MusicInfoManager.Album>) modelList;
				// Cleared so that an unmatched album name yields null instead of the whole album
				// list.
				modelList = null;
				for (MusicInfoManager.Album album : albumList) {
					if (itemStr.equals(album.name)) {
						modelList = album.musicInfoList;
						break;
					}
				}
			}
			break;
         // 文件夹
		case 3:
			List<MusicInfoManager.Folder> folderList=MusicInfoManager.getFolderList(getSherlockActivity());
			// 如果需要显示二级列表，只显示当前文件夹的信息
			if (isShowSub && !TextUtils.isEmpty(itemStr)) {
				for (MusicInfoManager.Folder folder : folderList) {
					// Folders are matched by path, while the rows display folder.name, so itemStr
					// must hold the path.
					if (itemStr.equals(folder.path)) {
						modelList = folder.musicInfoList;
						break;
					}
				}
			} else {
				modelList = folderList;
			}
			break;
		default:
			break;
		}
		return modelList;
	}


	@Override
	protected String getTitle() {
		return title;
	}

	@Override
	public Fragment getFragment() {
		// A fresh instance; its fields are only filled once its own onCreateView reads the intent.
		return new LocalMusicEdit();
	}

	@Override
	protected void initButton(View view) {
		// 设置按钮状态
		switch (view.getId()) {
		case R.id.btnPlaylistEditClear:
			// Clear is hidden on this screen, and the Delete button is relabelled with the plain
			// delete string.
			view.setVisibility(View.GONE);
			break;
		case R.id.btnPlaylistEditDel:
			((Button) view).setText(R.string.del);
			break;
		}

		// 设置事件
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked before the switch, so even Cancel is blocked while a removal runs.
				if(isRemoving){
					AppUtils.showToast(getActivity(), getString(R.string.delete_opration_is_on));
					return;
				}
				switch (v.getId()) {
				case R.id.btnPlaylistEditCancel:
					getSherlockActivity().finish();
					break;
				case R.id.btnPlaylistEditDel:
					if(mAdapter==null) {
						Toast.makeText(getSherlockActivity(), getString(R.string.current_data_list_null_no_delete), Toast.LENGTH_SHORT).show();
						return;
					}
					remove(mAdapter.getSelectModel());
					break;
				case R.id.btnPlaylistEditClear:
					remove(getModelList());
					break;
				case R.id.btnPlaylistEditAdd:{
					if(mAdapter==null) {
						Toast.makeText(getSherlockActivity(), getString(R.string.current_data_list_null_no_add), Toast.LENGTH_SHORT).show();
						return;
					}
					List<MusicInfo> musicInfoList = new ArrayList<MusicInfo>();
					// Group entries expand into all their songs; for example, selecting two albums
					// of 5 and 7 songs queues 12 songs.
					for (Object o : mAdapter.getSelectModel()) {
						if (o instanceof MusicInfo) {
							musicInfoList.add((MusicInfo) o);
						} else if (o instanceof MusicInfoManager.Album) {
							musicInfoList.addAll(((MusicInfoManager.Album)o).musicInfoList);
						} else if (o instanceof MusicInfoManager.Artist) {
							musicInfoList.addAll(((MusicInfoManager.Artist)o).musicInfoList);
						}else if (o instanceof MusicInfoManager.Folder) {
							musicInfoList.addAll(((MusicInfoManager.Folder)o).musicInfoList);
						}
					}
					// The activity closes when ServiceManager posts any message to this handler.
					ServiceManager.getInstance().addMusicToPlaylist(getSherlockActivity(), musicInfoList, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							getSherlockActivity().finish();
						}
					});
					break;
				}
				}
			}
		});
	}
	private final BroadcastReceiver playStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The adapter is null until createAdapter runs, so broadcasts arriving earlier are
			// ignored.
			if (mAdapter != null) {
				mAdapter.refreshPlayState();
			}
		}
	};
	//删除歌曲
	private void remove(final List list) {
		// A null or empty selection only shows a toast asking the user to pick something.
		if(list!=null && list.size()!=0){
			// The flattened list sets the count shown in the dialog; for example, two artists with
			// 4 and 6 songs give 10.
			final List<MusicInfo> musicInfoList = new ArrayList<MusicInfo>();
			for (Object o : list) {
				if (o instanceof MusicInfo) {
					musicInfoList.add((MusicInfo) o);
				} else if (o instanceof MusicInfoManager.Album) {
					musicInfoList.addAll(((MusicInfoManager.Album)o).musicInfoList);
				} else if (o instanceof MusicInfoManager.Artist) {
					musicInfoList.addAll(((MusicInfoManager.Artist)o).musicInfoList);
				}else if (o instanceof MusicInfoManager.Folder) {
					musicInfoList.addAll(((MusicInfoManager.Folder)o).musicInfoList);
				}
			}

			View view = View.inflate(getSherlockActivity(), R.layout.remove_musicinfo_dialog, null);
			final CheckBox checkBox = (CheckBox)view.findViewById(R.id.remove_musicinfo_dialog_checkbox);
			// The checkbox state chosen here is read later and passed to MusicInfoManager.remove
			// as its last argument.
			checkBox.setButtonDrawable(AppUtils.getSkinDrawable(getSherlockActivity(), "CHECK_BOX_BG"));
			TextView content = (TextView) view.findViewById(R.id.remove_musicinfo_dialog_content);
			content.setText(String.format(getString(R.string.whether_deleted_selete_song),
					musicInfoList.size()));
			TextView checkbox_desc = (TextView) view.findViewById(R.id.remove_musicinfo_dialog_checkbox_desc);
			checkbox_desc.setText(R.string.delete_local_file_while);
			//设置皮肤
			SkinManager.getInstance().setStyle(content, "TEXT_3");
			SkinManager.getInstance().setStyle(checkbox_desc, "TEXT_2");
			DialogManager.showDialog(getSherlockActivity(), getString(R.string.prompt), "DIALOG_ICON_TIP", view, getString(R.string.sure),new DialogManager.IClickListener() {
				@Override
				public boolean click(Dialog dialog, View v) {
					// Set before the removal starts, so repeated button presses are rejected until
					// the handler runs.
					isRemoving = true;
					Toast.makeText(getSherlockActivity(), R.string.deleting_songs,
							Toast.LENGTH_SHORT).show();
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// getSherlockActivity is checked because the fragment may be detached
							// by the time the message arrives.
							mAdapter.setSelectAll(false);
							if (getSherlockActivity() != null) {
								Toast.makeText(getSherlockActivity(), R.string.delete_song_success, Toast.LENGTH_SHORT).show();
								DefaultDAO dao = new DefaultDAO(getSherlockActivity());
								// Deletes the database rows for the flattened song list, matching
								// each one by id.
								dao.deleteListByField(musicInfoList, "id=?",new String[]{"id"});
								getSherlockActivity().finish();
							}
							// Reset even when the activity is gone, so the flag never stays stuck.
							isRemoving = false;
						}
					};
					// The original list goes to MusicInfoManager.remove, which may hold group
					// objects, while the DAO call above uses the flattened songs.
					MusicInfoManager.remove(getSherlockActivity(),list,handler,checkBox.isChecked());
					return true;
				}
			}, getString(R.string.cancel), null, null);
		}else{
			Toast.makeText(getSherlockActivity(), R.string.selete_data_to_delete, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Renders both song rows and group rows, since the model list holds MusicInfo or
	 * Artist/Album/Folder objects.
	 */
	private class MyAdapter extends AbsPlaylistAdapter<Object> {
		public MyAdapter(java.util.List<Object> list) {
			super(list,true);
		}

		@Override
		protected void onMenuItemClick(View view, Object obj) {

		}

		@Override
		protected void initItem(View itemView, int position, Object obj) {
			String musicName = "";
			String names = getString(R.string.unknown);
			// The type decides which view is shown, the index text or the icon.
			int type = 0;// 0:歌曲 1：艺人/专辑/文件夹
			if (obj instanceof MusicInfo) {
				MusicInfo musicInfo = (MusicInfo) obj;
				musicName = musicInfo.musicName;
				if (!TextUtils.isEmpty(musicInfo.artist)
						&& !"<unknown>".equals(musicInfo.artist)) {
					names = musicInfo.artist;
				}
			} else if (obj instanceof MusicInfoManager.Artist) {
				MusicInfoManager.Artist artist = (MusicInfoManager.Artist) obj;
				musicName = artist.name;
				// The second line shows the song count, for example 12 followed by the count
				// string.
				names = artist.musicInfoList.size() + getString(R.string.count);

				type = 1;
			} else if (obj instanceof MusicInfoManager.Album) {
				MusicInfoManager.Album album = (MusicInfoManager.Album) obj;
				musicName = album.name;
				names = album.musicInfoList.size() + getString(R.string.count);

				type = 1;

			}else if (obj instanceof MusicInfoManager.Folder) {
				MusicInfoManager.Folder folder = (MusicInfoManager.Folder) obj;
				musicName = folder.name;
				// A folder row shows its path as the second line.
				names = folder.path ;
				type = 1;

			}
			ImageView iconView = (ImageView) itemView.getTag(R.id.imgIcon);
			TextView indexView=(TextView) itemView.getTag(R.id.txtIndex);
			if (type != 0) {
				iconView.setVisibility(View.VISIBLE);
				// Only the folder index sets an icon drawable; artist and album rows keep whatever
				// image the row view already holds.
				switch (navigateIndex) {


				case 3:
					iconView.setImageDrawable(ResManager.getInstance(getSherlockActivity()).getDrawable(R.drawable.localmusic_folder));
					break;

				}
				indexView.setVisibility(View.GONE);
			}else{
				indexView.setVisibility(View.VISIBLE);
				iconView.setVisibility(View.GONE);

			}
			((TextView) itemView.getTag(R.id.txtMusicName))
					.setText(musicName);
			((TextView) itemView.getTag(R.id.txtSingerName)).setText(names);
		}

		@Override
		protected boolean isShowPlayingAnimation() {
			// The playing animation also stays visible while paused, unlike
			// isStartPlayingAnimation.
			Status playerStatus = MusicPlayerServiceManager.getPlayerStatus();
			List<Status> statues = Arrays.asList(Status.started,Status.playbackCompleted, Status.paused);
			return statues.contains(playerStatus);
		}

        @Override
        public void refreshPlayState() {
            // Walks the fragment's mAdapter map, which is this same instance when the adapter came
            // from createAdapter; each row keeps its play-state widget under the R.drawable.icon
            // tag.
            for (View view : mAdapter.veiw2obj.keySet()) {
                Object model = mAdapter.veiw2obj.get(view);
                AbsPlaylistAdapter.IPlayStateChangeable tag = (AbsPlaylistAdapter.IPlayStateChangeable) view.getTag(R.drawable.icon);
                if (isPlaying(model)) {
                    tag.setPlayState(true);
                } else {
                    tag.setPlayState(false);
                }
            }
        }

        @Override
        protected boolean isPlaying(Object obj) {
            boolean isPlaying = false;
            if(obj instanceof MusicInfo){
                MusicInfo musicInfo = (MusicInfo) obj;
                PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
                // musicType 1 表示本地音乐
                if(playModel!=null && playModel.musicType == 1 && !TextUtils.isEmpty(playModel.musicUrl) && playModel.musicUrl.equals(musicInfo.path)){
                    isPlaying = true;
                }
            }
            return isPlaying;
        }

        @Override
		protected boolean isStartPlayingAnimation() {
			Status playerStatus = MusicPlayerServiceManager.getPlayerStatus();
			// Paused is left out here, so the animation starts only when playback is active or has
			// just completed.
			List<Status> statues = Arrays.asList(Status.started,Status.playbackCompleted);
			return statues.contains(playerStatus);
		}
	}

	@Override
	protected AbsPlaylistAdapter<Object> createAdapter() {
		// The model list is fetched once; later calls return the same adapter without reloading.
		if (mAdapter == null) {
			mAdapter = new MyAdapter(getModelList());
		}
		return mAdapter;
	}
}
