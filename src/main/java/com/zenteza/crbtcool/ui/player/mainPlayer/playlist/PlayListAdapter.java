/*
 * Shows PlayModel rows in the shared playlist view. It works out whether a row matches the model
 * the application is playing now, and whether the playing animation should run or only be shown.
 * It also fills in song and singer names. A row's menu opens a list dialog whose entries are
 * filtered by what the model allows, and the dialog callback's index picks the preview, download,
 * add, share, delete or set-ring action. refreshPlayState walks the base class's view-to-model map
 * and pushes the current playing flag into each row.
 */
package com.zenteza.crbtcool.ui.player.mainPlayer.playlist;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telmerex.globalLibrary.util.AppUtil;
import com.telmerex.globalLibrary.util.Pinyin4JUtil;
import com.telmerex.model.DownloadInfo;
import com.telmerex.model.MusicInfo;
import com.telmerex.model.PlayModel;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.util.AppUtils;
import com.telmerex.util.DataConvertUtil;
import com.telmerex.util.ServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.myself.module.LocalMusicDownload;
import com.zenteza.crbtcool.ui.player.db.PlayInfoManager;
import com.zenteza.crbtcool.ui.player.subPlayer.SubPlayer;
import com.zenteza.crbtcool.ui.skin.ResManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PlayListAdapter extends AbsPlaylistAdapter<PlayModel>{

	/**
	 * Used only to reach the host activity for dialogs, resources, toasts and starting other
	 * screens.
	 */
	private Fragment fragment;

	public PlayListAdapter(Fragment fragment, List<PlayModel> list,boolean isEdit) {
		super(list,isEdit);
		this.fragment = fragment;
	}

	@Override
	protected boolean isPlaying(PlayModel model) {
		// Models match only when musicType is equal. For type 0 it compares resID and type, and
		// for type 1 it compares musicUrl. Any other type, or no current model, gives false, so a
		// current type-1 model with a null musicUrl matches no row.
		PlayModel curPlayModel = ImusicApplication.getInstence().getPlayModel();
		if(curPlayModel!=null&&curPlayModel.musicType==model.musicType) {
			if(curPlayModel.musicType==0) {
				if(curPlayModel.resID==model.resID&&curPlayModel.type==model.type) {
					return true;
				}
			} else if (curPlayModel.musicType==1) {
				if(curPlayModel.musicUrl!=null&&curPlayModel.musicUrl.equals(model.musicUrl)){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected boolean isStartPlayingAnimation() {
		// Differs from isShowPlayingAnimation only in leaving out paused, so a paused row can show
		// the indicator without starting the animation.
		List<Status> list = Arrays.asList(Status.started,Status.playbackCompleted
			);
		return list.contains(MusicPlayerServiceManager.getPlayerStatus());
	}
	
	@Override
	protected boolean isShowPlayingAnimation() {
		List<Status> list = Arrays.asList(Status.started,Status.playbackCompleted,Status.paused
			);
		return list.contains(MusicPlayerServiceManager.getPlayerStatus());
	}

	@Override
	protected void onMenuItemClick(View v, PlayModel playModel) {
		showPopMenu(playModel);
	}

	private void showPopMenu(final PlayModel playModel) {
		final DialogManager.IListItemClickListener listener = new DialogManager.IListItemClickListener() {

			@Override
			public boolean click(View view, int position, Object obj, int poisition) {
				// The clone takes the preview changes (musicType 2 or 3, cleared url), so the
				// model held in the list is not changed.
				PlayModel playModeClone = playModel.clone();
				List<PlayModel> list = getList();
				// This is the base class's selection index list, edited in place by the delete
				// case so the indices keep pointing at the same rows.
				List<Integer> oriSelect = getSelectIndexList();
				final FragmentActivity activity = fragment.getActivity();
				
				switch (poisition) {
				
				// Preview types 2 and 3 differ only in musicType. Both open the sub player with a
				// one-item list and the url cleared.
				case 0://试听彩铃
					playModeClone.musicType = 2;
					playModeClone.musicUrl = null;
					playModeClone.isPlaying = true;
					SubPlayer.show(activity , Arrays.asList(playModeClone), false);
					break;
				case 1://铃声试听
					playModeClone.musicType = 3;
					playModeClone.musicUrl = null;
					playModeClone.isPlaying = true;
					SubPlayer.show(activity , Arrays.asList(playModeClone), false);
					break;
				case 2://下载到本地
					DownloadInfo downloadInfo = new DownloadInfo();
					downloadInfo.musicName = playModel.musicName;
					downloadInfo.artist = playModel.songerName;
					downloadInfo.resID = playModel.resID;
					downloadInfo.resType = playModel.type;
					downloadInfo.downloadUrl = playModel.downloadUrl;
					LocalMusicDownload.downloadMusic(fragment.getActivity(), downloadInfo);
					break;
				case 3://添加到播放列表
					MusicInfo musicInfo = new MusicInfo();
					musicInfo.resID = playModel.resID;
					musicInfo.type = playModel.type;
					musicInfo.artist = playModel.songerName;
					musicInfo.musicName = playModel.musicName;
					musicInfo.path = playModel.musicUrl;
					musicInfo.pinyin = Pinyin4JUtil.converterToSpell(musicInfo.musicName);
					musicInfo.isOnline = (playModel.musicType == 0);
					ServiceManager.getInstance().addMusicToPlaylist(activity, Arrays.asList(musicInfo), null);
					break;
				case 4://分享 
					AppUtil.share(activity, AppUtils.getShareText(activity ,playModel));
					break;
				case 5://删除该歌曲
					// Finds the row by reference identity, not equals.
					int index = 0;
					for (int i = 0 , size = list.size(); i < size; i++) {
						PlayModel tmp = list.get(i);
						if(playModel == tmp){
							index = i;
							break;
						}
					}
					list.remove(index);
					// Integer.valueOf makes this remove(Object), so the stored index value is
					// dropped rather than the entry at that position.
					if(oriSelect.contains(index)){
						oriSelect.remove(Integer.valueOf(index));
					}
					// Shifts later selections down by one. With selections [1,4,6] and row 4
					// deleted, 4 is removed and 6 becomes 5, giving [1,5].
					for (int i = 0; i < oriSelect.size(); i++) {
						int sel = oriSelect.get(i);
						if(sel > index){
							oriSelect.set(i, sel - 1);
						}
					}
					// The in-memory list changes at once. The stored copy is deleted through
					// PlayInfoManager, whose handler then shows the toast and invalidates the
					// view.
					PlayInfoManager.getInstence(activity).delPlayModel(Arrays.asList(playModel), new Handler(){
						@Override
						public void handleMessage(Message msg) {
							Toast.makeText(activity , R.string.delete_song_success, Toast.LENGTH_SHORT).show();
							notifyDataSetInvalidated();
						}
					});
					
					break;
				case 6://设彩铃
					// Uses the untouched clone, since only cases 0 and 1 change it.
					ServiceManager.getInstance().setDefaultRing(activity, playModeClone , null);
					break;
				
				default:
					break;
				}
				return true;
			}
		};
		
		ResManager res = ResManager.getInstance(fragment.getActivity());
		String[] arr = null;
		//0 彩铃试听
		//1 铃声试听
		//2 下载到本地
		//3 添加到歌单
		//4 分享
		//5 删除该歌曲
		//6设置彩铃
		if(playModel.musicType == 0){//线上
			arr = res.getStringArray(R.array.player_playlist_popmenu_items_online);
		} else {
			arr = res.getStringArray(R.array.player_playlist_popmenu_items_local);
		}
		
		// Copied into an ArrayList because the fixed-size list from Arrays.asList rejects
		// iterator.remove.
		List<String> list = new ArrayList<String>(Arrays.asList(arr));
		// Entries carry a prefix such as "0;" that matches the legend above. An entry is dropped
		// when the model disallows that action, for example "1;" when allowRingListen is false.
		for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
			String str= iterator.next();
			if(str.startsWith("0;") && !playModel.allowCRBTListen()){//彩铃试听
				iterator.remove();
			}
			
			if(str.startsWith("1;") && !playModel.allowRingListen()){//铃声试听
				iterator.remove();
			}
			if(str.startsWith("2;") && !playModel.allowDownloadMusic()){//下载到本地
				iterator.remove();
			}
		}
		
		DialogManager.showListDialog(fragment.getActivity(), playModel.musicName, "DIALOG_ICON_MUSIC", list, listener);
	}

	@Override
	protected void initItem(View itemView , int postion , PlayModel playModel) {
		// Child views are cached as tags on the row view, keyed by their view ids.
		TextView txtMusicName = (TextView)itemView.getTag(R.id.txtMusicName);
		txtMusicName.setText(playModel.musicName);
		
		TextView txtSingerName = (TextView)itemView.getTag(R.id.txtSingerName);
		txtSingerName.setText(playModel.songerName);
		
		// Local songs (musicType 1) get a flag drawable on the right with 10dp padding. Other rows
		// clear the drawables, so a reused row view does not keep the flag.
		if(playModel.musicType == 1){//本地
			txtSingerName.setCompoundDrawables(null,null,ResManager.getInstance(fragment.getActivity()).getDrawable(R.drawable.localmusic_flag),null);
			txtSingerName.setCompoundDrawablePadding(DataConvertUtil.dip2px(fragment.getActivity(), 10));
		} else {
			txtSingerName.setCompoundDrawables(null,null,null,null);
		}
	}

	@Override
	public void refreshPlayState() {
		// The base class maps each bound row view to the model it shows.
		Set<View> keys = veiw2obj.keySet();
		for (View v : keys) {
			Object obj = veiw2obj.get(v);
			if(obj instanceof PlayModel){
				PlayModel pm = (PlayModel)obj;
				// Each row keeps its play-state holder as a tag under the R.drawable.icon key.
				IPlayStateChangeable ipsc = (IPlayStateChangeable)v.getTag(R.drawable.icon);
				if(isPlaying(pm)){
					ipsc.setPlayState(true);
				} else {
					ipsc.setPlayState(false);
				}
			}
		}
	}
	
}
