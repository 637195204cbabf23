/*
 * Shows the songs of one playlist in an editable list, where the user can copy the selected songs
 * to another playlist, delete them, or clear the playlist. `show` saves the playlist in a static
 * field and opens `EmptyActivity` with this class name and the playlist name. `getModelList` reads
 * the songs for that playlist through `PlaylistManager`. The button handlers pass songs to
 * `ServiceManager` and close the screen from a `Handler` callback. The list adapter marks the row
 * that matches the current `PlayModel` as playing.
 */
package com.zenteza.crbtcool.ui.myself.module;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import com.telmerex.model.MusicInfo;
import com.telmerex.model.PlayList;
import com.telmerex.model.PlayModel;
import com.telmerex.model.PlaylistManager;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.util.DataConvertUtil;
import com.telmerex.util.ServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistAdapter;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistEdit;
import com.zenteza.crbtcool.ui.skin.ResManager;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 音乐列表--》点击这个列表，弹出编辑界面
 *
 */
public class LocalPlayListMusicEdit extends AbsPlaylistEdit<MusicInfo> implements
		EmptyActivity.IShowInEmptyActivity {
	/**
	 * Static so `show` can hand the playlist to the fragment instance the activity creates; if it
	 * is null when the title is needed, `getTitle` restores it from the stored name.
	 */
	private static PlayList playList;
	private AbsPlaylistAdapter<MusicInfo> mAdapter;
	
	/**
	 * `getModelList` and the delete and clear actions all read `playList`, so it must be set by
	 * `show` or here before they run.
	 */
	@Override
	protected String getTitle() {
		if (playList == null) {// 进程被回收后恢复界面时，按歌单名重新取得歌单
			playList = PlaylistManager.getPlayList(getSherlockActivity(), getArguments().getString("playListName"));
		}
		return playList.name;
	}
	
	@Override
	protected void initButton(View listEdit) {
		View.OnClickListener cl = new View.OnClickListener() {
			
			@Override
			public void onClick(View clicked) {
				// One listener handles all edit buttons by switching on the clicked view's id;
				// every `ServiceManager` call reports back through a `Handler`, so the activity
				// only closes once the operation answers.
				switch (clicked.getId()) {
				case R.id.btnPlaylistEditCancel:// 取消
					getSherlockActivity().finish();
					break;
				case R.id.btnPlaylistEditAdd:// 移动到
					// Unlike delete and clear, this callback closes the screen without checking
					// `msg.what`.
					ServiceManager.getInstance().addMusicToPlaylist(getSherlockActivity(),
							mAdapter.getSelectModel(),
							new Handler(){
								@Override
								public void handleMessage(Message msg) {
									getSherlockActivity().finish();
								}
							});
					break;
				case R.id.btnPlaylistEditDel: // 删除选定
							
					ServiceManager.getInstance().delMusicFromPlaylist(
							getSherlockActivity(), playList,
							mAdapter.getSelectModel(), new Handler() {
								public void handleMessage(Message msg) {
									// A `what` of 0 means failure and keeps the screen open; any
									// other value counts as success and closes it.
									if (msg.what == 0) {
										Toast.makeText(getSherlockActivity(), R.string.delete_song_fail, Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getSherlockActivity(), R.string.delete_song_success, Toast.LENGTH_SHORT).show();
										getSherlockActivity().finish();
									}
								}
								
							});
					break;
					
				case R.id.btnPlaylistEditClear:// 清空
					// Clearing reuses the delete call with every song, re-read from
					// `PlaylistManager` at click time rather than taken from the adapter.
					ServiceManager.getInstance().delMusicFromPlaylist(
							getSherlockActivity(), playList,
							getModelList(), new Handler() {
								public void handleMessage(Message msg) {
									if (msg.what == 0) {
										Toast.makeText(getSherlockActivity(), R.string.clear_song_fail, Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getSherlockActivity(), R.string.clear_song_succ, Toast.LENGTH_SHORT).show();
										getSherlockActivity().finish();
									}
								}
							});
					break;
				}
			}
		};
		
		listEdit.setOnClickListener(cl);
	}
	
	@Override
	protected List<MusicInfo> getModelList() {
		return PlaylistManager.getMusicList(getSherlockActivity(), playList);
	}
	
	@Override
	protected AbsPlaylistAdapter<MusicInfo> createAdapter() {
		// Built once and cached, so `getSelectModel` in the button handlers reads the same adapter
		// that holds the user's selections.
		if(mAdapter == null){
			mAdapter = new MyAdapter(getModelList());
		}
		return mAdapter;
	}
	
	/**
	 * Reloads the adapter's songs, then shows `hintText` instead of the list when the playlist is
	 * null or empty; the song list is fetched twice here.
	 */
	private void notifyDataSetInvalidated(){
		if(mAdapter != null){
			mAdapter.setList(getModelList());
			mAdapter.notifyDataSetInvalidated();
		}
		List<MusicInfo> list = getModelList();
		
		if (list == null || list.size() == 0) {
			getView().findViewById(R.id.hintText).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.playlist).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.hintText).setVisibility(View.GONE);
			getView().findViewById(R.id.playlist).setVisibility(View.VISIBLE);
		}
			
	}
	

	private class MyAdapter extends AbsPlaylistAdapter<MusicInfo> {

		public MyAdapter(List<MusicInfo> list) {
			super(list, true);
		}

		@Override
		protected void initItem(View convertView, int position, MusicInfo obj) {
			TextView txtMusicName = (TextView) convertView
					.getTag(R.id.txtMusicName);
			txtMusicName.setText(obj.musicName);

			TextView txtSingerName = (TextView) convertView
					.getTag(R.id.txtSingerName);

			// An empty artist, or the literal `"<unknown>"`, is shown as the localized unknown
			// string.
			txtSingerName.setText(TextUtils.isEmpty(obj.artist)
					|| "<unknown>".equals(obj.artist) ? getString(R.string.unknown)
					: obj.artist);
			
			// A null, empty or network path counts as an online song with no icon; any other path
			// is a local file and gets the local-music flag with 10dp padding.
			if (TextUtils.isEmpty(obj.path) || URLUtil.isNetworkUrl(obj.path)) {
				// 网络音乐
				txtSingerName.setCompoundDrawables(null, null, null, null);
			} else {
				// 本地音乐
				txtSingerName.setCompoundDrawables(
						null,
						null,
						ResManager.getInstance(getActivity()).getDrawable(
								R.drawable.localmusic_flag), null);
				txtSingerName.setCompoundDrawablePadding( DataConvertUtil.dip2px(getActivity(), 10));
			}
		}

		@Override
		protected boolean isPlaying(MusicInfo obj) {
			PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
			if (playModel != null) {
				// Type 0 compares `resID` and `type`, and type 1 compares `musicUrl` with `path`.
				// A null `PlayModel` or any other `musicType` returns false.
				if(playModel.musicType == 0){ //在线歌曲按resID和type判断
						
						if(playModel.resID == obj.resID
							&& playModel.type == obj.type){ 
						return true;
					}
				}else if(playModel.musicType == 1){  //本地歌曲按路径判断
					if(playModel.musicUrl != null && playModel.musicUrl.equals(obj.path)){
						return true;
					}
				}
			}
			return false;
		}

		@Override
		protected void onMenuItemClick(View v, final MusicInfo obj) {
			
		}

		/**
		 * Differs from `isShowPlayingAnimation` only in that `paused` is left out.
		 */
		protected boolean isStartPlayingAnimation() {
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
		
		public void refreshPlayState() {
			// Walks the adapter's view-to-item map and updates each row's play indicator. Each
			// view must carry an `IPlayStateChangeable` under the `R.drawable.icon` tag, or the
			// cast or call fails.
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

	/**
	 * The static field must be set before the activity starts, since the new fragment reads it;
	 * the name extra lets `getTitle` look the playlist up again if the static field has been
	 * cleared.
	 */
	public static void show(Context act, PlayList pl) {
		playList = pl;
		Intent intent = new Intent(act, EmptyActivity.class);
		intent.putExtra("className", LocalPlayListMusicEdit.class.getName());
		intent.putExtra("playListName", pl.name);
		act.startActivity(intent);
	}

	/**
	 * Returns a fresh instance each time, so the only state carried over is the static `playList`.
	 */
	public Fragment getFragment() {
		return new LocalPlayListMusicEdit();
	}
}
