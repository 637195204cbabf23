/*
 * Runs the playlist edit screen as a fragment hosted by EmptyActivity. It builds one edit-mode
 * PlayListAdapter over the playlist read from PlayInfoManager. A single click listener handles
 * cancel, add, delete and clear: add and delete work on the adapter's selected models, clear works
 * on the whole stored list, and deletions close the activity when their handler is called. A
 * broadcast receiver registered in onActivityCreated and unregistered in onDestroy refreshes each
 * row's play state on the player's state-change broadcast.
 */
package com.zenteza.crbtcool.ui.player.mainPlayer.playlist;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.telmerex.globalLibrary.util.Pinyin4JUtil;
import com.telmerex.model.MusicInfo;
import com.telmerex.model.PlayModel;
import com.telmerex.util.ServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.player.db.PlayInfoManager;

import java.util.ArrayList;
import java.util.List;

public class PlaylistEdit extends AbsPlaylistEdit<PlayModel> implements EmptyActivity.IShowInEmptyActivity {

	/**
	 * Null until createAdapter runs, which the click listener and the receiver both check for.
	 */
	private AbsPlaylistAdapter<PlayModel> adapter;
	
	/**
	 * Asks EmptyActivity to host this fragment by passing the class name in the "className" extra.
	 */
	public static void show(Context context){
		Intent intent = new Intent(context , EmptyActivity.class);
		intent.putExtra("className",  PlaylistEdit.class.getName());
		context.startActivity(intent);
	}
	
	@Override
	protected AbsPlaylistAdapter<PlayModel> createAdapter() {
		// Built once and then reused, so later calls return the same adapter along with its
		// selection list.
		if(adapter == null){
			List<PlayModel> list = PlayInfoManager.getInstence(getSherlockActivity()).getPlayList();
			adapter = new PlayListAdapter(this, list, true);
		}
		return adapter;
	}

	@Override
	protected List<PlayModel> getModelList() {
		// Reads the playlist again on each call instead of returning the list the adapter was
		// built with.
		return PlayInfoManager.getInstence(getSherlockActivity()).getPlayList();
	}
	
	@Override
	protected void initButton(View root){
		View.OnClickListener l = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no adapter the count is 0, so add and delete show their prompt instead of
				// reaching a null adapter.
				int size = (adapter == null?0:adapter.getSelectIndexList().size());
				switch (v.getId()) {
				case R.id.btnPlaylistEditCancel://取消
					getSherlockActivity().finish();
					break;
				case R.id.btnPlaylistEditAdd://添加
					if (size <= 0) {
						Toast.makeText(getSherlockActivity(), R.string.select_adding_music, Toast.LENGTH_SHORT).show();
						return;
					}

					List<MusicInfo> musicList = new ArrayList<MusicInfo>();
					List<PlayModel> selectedMusicModel = adapter.getSelectModel();
					// Each selected model is copied into a MusicInfo. isOnline is true only for
					// musicType 0, and pinyin comes from the song name.
					for (PlayModel model : selectedMusicModel) {
						MusicInfo musicInfo = new MusicInfo();
						musicInfo.musicName = model.musicName;
						musicInfo.artist = model.songerName;
						musicInfo.resID = model.resID;
						musicInfo.type = model.type;
						musicInfo.pinyin = Pinyin4JUtil.converterToSpell(musicInfo.musicName);
						musicInfo.isOnline = (model.musicType == 0);
						musicInfo.path = model.musicUrl;
						musicList.add(musicInfo);
					}
					// The screen closes only when the handler receives what == 1. Any other result
					// leaves it open.
					ServiceManager.getInstance().addMusicToPlaylist(getSherlockActivity() , musicList, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if(msg.what == 1){
								getSherlockActivity().finish();
							}
						}
					});
					break;
				case R.id.btnPlaylistEditDel://删除
					if (size <= 0) {
						Toast.makeText(getSherlockActivity(), R.string.select_remove_songs, Toast.LENGTH_SHORT).show();
						return;
					}
					
					// The confirmation text is formatted with the selected count, for example 3.
					DialogManager.showAlertDialog(getSherlockActivity(), getString(R.string.prompt), String.format(getString(R.string.sure_del_select_songs), size),
							getString(R.string.sure), new DialogManager.IClickListener() {

								@Override
								public boolean click(Dialog dialog , View v) {
									// The selection is read again when the user confirms, not when
									// the dialog opened.
									PlayInfoManager.getInstence(getSherlockActivity()).delPlayModel(adapter.getSelectModel(), new Handler() {
										@Override
										public void handleMessage(Message msg) {
											Toast.makeText(getSherlockActivity() , R.string.remove_songs_succ, Toast.LENGTH_SHORT).show();
											getSherlockActivity().finish();
										}
									});
									return true;
								}
							}, getString(R.string.cancel), null);
					break;

				case R.id.btnPlaylistEditClear://清空
					// Read at click time and declared final so the confirm callback deletes
					// exactly this list.
					final List<PlayModel> list  = PlayInfoManager.getInstence(getSherlockActivity()).getPlayList();
					if (list.size() <= 0) {
						Toast.makeText(getSherlockActivity(),R.string.no_song_in_list_no_remove, Toast.LENGTH_SHORT).show();
						return;
					}
					DialogManager.showAlertDialog(getSherlockActivity(), getString(R.string.prompt), getString(R.string.sure_clear_current_play_list), getString(R.string.clear_up),
							new DialogManager.IClickListener() {

								@Override
								public boolean click(Dialog dialog , View v) {
									PlayInfoManager.getInstence(getSherlockActivity()).delPlayModel(list, new Handler(){
										@Override
										public void handleMessage(Message msg) {
											Toast.makeText(getSherlockActivity() , R.string.clear_play_list_succ, Toast.LENGTH_SHORT).show();
											getSherlockActivity().finish();
										}
									});
									return true;
								}
							}, getString(R.string.cancel), null);
					break;
				default:
					break;
				}
				
			}
		};
		
		root.setOnClickListener(l);
	}
	
	//监听播放状态
	private final BroadcastReceiver playStatusChangeReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			if(adapter != null){
				adapter.refreshPlayState();
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Pairs with unregisterReceiver in onDestroy.
		getSherlockActivity().registerReceiver(playStatusChangeReceiver, new IntentFilter("com.zenteza.brctcool.play.statechanged"));
		
		
		getSherlockActivity().getSupportActionBar().hide();
	}
	
	@Override
	protected String getTitle() {
		return getString(R.string.play_list_on);
	}
	
	@Override
	public void onDestroy() {
		if(playStatusChangeReceiver != null){
			// Without this the destroyed fragment's receiver would stay registered with the
			// activity.
			getSherlockActivity().unregisterReceiver(playStatusChangeReceiver);
		}
		super.onDestroy();
	}

	@Override
	public Fragment getFragment() {
		// Returns a new instance rather than this one.
		return new PlaylistEdit();
	}

}
