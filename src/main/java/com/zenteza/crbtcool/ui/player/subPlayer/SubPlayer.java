/*
 * Plays a list of PlayModel items through MusicPlayerServiceManager in a full-screen fragment
 * hosted by EmptyActivity, and shows track text, artwork, a seek bar and a filtered list of ring
 * actions. The static entry points show and playRingBox store the playlist and any ring-box
 * context in static fields, then start EmptyActivity with only this class name, so those fields
 * must be set before the fragment is created. onActivityCreated passes the model flagged isPlaying
 * to playMusic(PlayModel). That method fills the views and rebuilds the options, then either plays
 * musicUrl directly or first fetches it with cmdGetRing. While the fragment runs, mHandler polls
 * the service every 500 ms to move the seek bar, and playServiceHandler restarts that polling when
 * the service reports back.
 */
package com.zenteza.crbtcool.ui.player.subPlayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.AppUtil;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.model.CRBTInfo;
import com.telmerex.model.PlayModel;
import com.telmerex.music.Status;
import com.telmerex.music.imp.MusicPlayer;
import com.telmerex.music.service.MusicPlayerService;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.net.NetConfig;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetRing;
import com.telmerex.net.imusic.element.ColorRing;
import com.telmerex.net.imusic.element.PicInfo;
import com.telmerex.net.imusic.element.RingInfo;
import com.telmerex.util.AnimationUtil;
import com.telmerex.util.AppUtils;
import com.telmerex.util.NetworkDrawable;
import com.telmerex.util.ServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.IOnKeyDown;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SubPlayer extends BaseFragment implements EmptyActivity.IShowInEmptyActivity,
		IOnKeyDown {
	/**
	 * Each data item has the form "code;title;description". getView splits it on ';', shows parts
	 * 1 and 2, picks the icon by code, and stores the code as the row's plain tag, which the list
	 * click listener parses back to an int.
	 */
	private class OptionAdapter extends BaseAdapter {
		private List<String> data;

		/**
		 * Codes "0" to "10" each map to an icon, and some codes share one. A code with no entry
		 * leaves the ImageView's current drawable in place.
		 */
		private final Map<String, Integer> iconMap = new HashMap<String, Integer>();

		private OptionAdapter(List<String> data) {
			this.data = data;
			iconMap.put("0", R.drawable.subplayer_option_order_crbt);
			iconMap.put("1", R.drawable.subplayer_option_default_crbt);
			iconMap.put("2", R.drawable.subplayer_option_give);
			iconMap.put("3", R.drawable.subplayer_option_commend);
			iconMap.put("4", R.drawable.subplayer_option_share);
			iconMap.put("5", R.drawable.subplayer_option_del);
			iconMap.put("6", R.drawable.subplayer_option_ring);
			iconMap.put("7", R.drawable.subplayer_option_give);
			iconMap.put("8", R.drawable.subplayer_option_commend);
			iconMap.put("9", R.drawable.subplayer_option_del);
			iconMap.put("10", R.drawable.subplayer_option_share);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Child views are cached as keyed tags on first inflation, so a recycled row is not
			// searched again. These keyed tags do not clash with the plain tag that holds the
			// option code.
			if (convertView == null) {
				convertView = SkinManager.getInstance().layoutInflate(
						getSherlockActivity(),
						R.layout.subplayer_options_item);
				convertView.setTag(R.id.txtTop, convertView
						.findViewById(R.id.txtTop));
				convertView.setTag(R.id.txtBottom, convertView
						.findViewById(R.id.txtBottom));
				convertView.setTag(R.id.imgIcon, convertView
						.findViewById(R.id.imgIcon));
				SkinManager.getInstance().setStyle(convertView, "LIST_ITEM");
			}
			ResManager.getInstance(getActivity());
			String[] option = getItem(position).toString().split(";");

			TextView txtTop = (TextView) convertView.getTag(R.id.txtTop);
			SkinManager.getInstance().setStyle(txtTop, "LIST_ITEM_TITLE_1");
			TextView txtBottom = (TextView) convertView.getTag(R.id.txtBottom);
			SkinManager.getInstance().setStyle(txtBottom, "LIST_ITEM_DESC_1");
			ImageView imgIcon = (ImageView) convertView.getTag(R.id.imgIcon);

			// Only items that split into exactly three parts update the row. getListOptionText
			// already drops any other shape.
			if (option.length == 3) {
				txtTop.setText(option[1]);
				txtBottom.setText(option[2]);
				if (iconMap.containsKey(option[0])) {
					imgIcon.setImageDrawable(ResManager.getInstance(
							getSherlockActivity()).getDrawable(
							iconMap.get(option[0]).intValue()));
				}
				convertView.setTag(option[0]);
			}
			return convertView;
		}
	}

	/**
	 * resID records which track the image request was made for. The handler compares it with
	 * currentResId, so an image that arrives after the user has moved to another track is dropped.
	 */
	class PicHandler extends Handler {
		public long resID;
	}

	/** 炫铃Id */
	private static String colorRingId;
	/** 格式化价格 */
	private static final String PRICE_FORMAT = "价格：%S";
	/** 用于更新UI的Handler */
	private final Handler mHandler = new Handler() {
		// Runs on each polling tick. It reads the service status, syncs the play button, and while
		// started refreshes the times and the seek bar in milliseconds.
		public void handleMessage(Message msg) {
			Status status = MusicPlayerServiceManager.getPlayerStatus();
			setPlayStatus(status, false);
			if (status == Status.started) {
				// 将单曲播放全部改为循环
				MusicPlayerServiceManager.setLooping(playModelList.size() == 1);
				int currentPosition = MusicPlayerServiceManager
						.getCurrentPostion();
				int duration;
				// While an .aac stream is still buffering (buffer below 100), the server-reported
				// playTime is used as the length instead of the player's duration. For example,
				// playTime 30000 with buffer 40 gives a bar max of 30000.
				if (playModel.playTime > 0 && playModel.musicUrl != null
						&& playModel.musicUrl.toLowerCase().contains(".aac")
						&& MusicPlayerServiceManager.getBuffer() < 100) {
					duration = playModel.playTime;
				} else {
					duration = MusicPlayerServiceManager.getDuration();
				}
				txtCurrentTime.setText(MusicPlayer
						.musicTimeFormat(currentPosition));
				txtMusicTime.setText(MusicPlayer.musicTimeFormat(duration));
				sbPlayer.setMax(duration);
				sbPlayer.setProgress(currentPosition);
				// The buffer percentage is scaled to the bar's max, and the multiplication happens
				// first in integer maths. For example, max 30000 and buffer 40 give 30000*40/100 =
				// 12000.
				sbPlayer.setSecondaryProgress(sbPlayer.getMax()
						* MusicPlayerServiceManager.getBuffer() / 100);
			} else if (status == Status.paused) {
				// 播放暂停
			} else if (status == Status.playbackCompleted) {
				// 播放完成
				if (playModelList.size() > 1 && !playNextMusic(true)) {
					txtCurrentTime.setText("00:00");
					txtMusicTime.setText("00:00");
					sbPlayer.setProgress(0);
					sbPlayer.setSecondaryProgress(0);
					MusicPlayerServiceManager.stop();
				}
			} else if (status == Status.stopped) {
				// 播放停止
				ImusicApplication.getInstence().stopPlayMusic(true);
			}
			// Any pending tick is dropped first, so only one polling loop is ever queued. The loop
			// reschedules itself only while the fragment is running and the status is started,
			// paused, preparing or prepared. Any other status ends it until playServiceHandler
			// sends a new tick.
			removeMessages(msg.what);
			if (isRuning
					&& Arrays.asList(Status.started, Status.paused,
							Status.preparing, Status.prepared).contains(status)) {
				sendEmptyMessageDelayed(msg.what, UPDATE_UI_TIME);
			}
		}
	};

	/** 播放列表 */
	private static List<PlayModel> playModelList;
	/** 是否从在线播放进入 */
	private static boolean isfromOnline;
	/** 彩铃盒名称 */
	private static String ringBoxName;
	/** 彩铃盒id */
	private static long ringBoxID;
	/** 彩铃盒类型 */
	private static int ringBoxType;
	/**
	 * 展示主页面
	 * 
	 * @param context
	 *            上下文
	 * @param playModels
	 *            播放内容列表
	 * @param fromOnline
	 *            是否从在线播放进入
	 */
	public static void show(Context context, List<PlayModel> playModels,
			boolean fromOnline) {
		// Stops whatever the application is playing. If a model was playing, its resId is
		// broadcast with state 3 so other screens can update their rows.
		ImusicApplication.getInstence().stopPlayMusic(false);
		PlayModel playingModel = ImusicApplication.getInstence()
				.getPlayModel();
		if (playingModel != null) {
			Intent intent = new Intent(
					"com.zenteza.brctcool.play.statechanged");
			intent.putExtra("resId", playingModel.resID);
			intent.putExtra("state", 3);
			context.sendBroadcast(intent);
		}
		// The fragment is built from the class name alone, so the playlist reaches it only through
		// this static field. The list is shared by reference, and playMusic sets isPlaying on its
		// items.
		SubPlayer.playModelList = playModels;
		isfromOnline = fromOnline;
		// Resetting the ring-box fields puts the options, labels and action-bar title into
		// single-track mode.
		ringBoxName = null;
		ringBoxType = 0;
		ringBoxID = 0;

		Intent intent = new Intent(context, EmptyActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// EmptyActivity is given only the class name, and the fragment reads its data from the
		// static fields set above.
		intent.putExtra("className", SubPlayer.class.getName());
		context.startActivity(intent);
	}

	/**
	 * 彩铃盒播放页面的入口
	 * 
	 * @param context
	 *            上下文
	 * @param playModels
	 *            播放列表
	 * @param ringBoxName
	 *            彩铃盒名称
	 * @param ringBoxID
	 *            彩铃盒id
	 * @param ringBoxType
	 *            彩铃盒类型
	 * @param colorRingId
	 *            彩铃盒colorRingId
	 * @param fromOnline
	 *            是否在线播放
	 */
	public static void playRingBox(Context context, List<PlayModel> playModels,
			String ringBoxName, long ringBoxID, int ringBoxType,
			String colorRingId, boolean fromOnline) {
		// Same stop-and-broadcast step as show. The difference is that the ring-box name, ID, type
		// and colorRingId are stored as well.
		ImusicApplication.getInstence().stopPlayMusic(false);
		PlayModel playingModel = ImusicApplication.getInstence()
				.getPlayModel();
		if (playingModel != null) {
			Intent intent = new Intent(
					"com.zenteza.brctcool.play.statechanged");
			intent.putExtra("resId", playingModel.resID);
			intent.putExtra("state", 3);
			context.sendBroadcast(intent);
		}
		SubPlayer.playModelList = playModels;
		isfromOnline = fromOnline;

		// A non-empty name switches the options, text layout and title to ring-box mode. A
		// non-zero ID makes the order, default, present, commend and delete actions send the box's
		// ID and type instead of the track's.
		SubPlayer.ringBoxName = ringBoxName;
		SubPlayer.ringBoxID = ringBoxID;
		SubPlayer.ringBoxType = ringBoxType;
		SubPlayer.colorRingId = colorRingId;
		Intent intent = new Intent(context, EmptyActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("className", SubPlayer.class.getName());
		context.startActivity(intent);
	}

	/** 用于叠加显示的View */
	private View contentView;

	/** 上一首 */
	private ImageView btnPlayPre;
	/** 播放或暂停 */
	private ImageView btnPlayOrPause;
	/** 下一首 */
	private ImageView btnPlayNext;

	/** 音乐进度 */
	private SeekBar sbPlayer;
	/** 音乐进度文字显示 */
	private TextView txtCurrentTime, txtMusicTime;

	/** 歌曲名称 */
	private TextView txtMusicName;
	/** 歌手名称 */
	private TextView txtSongerName;
	/** 价格 */
	private TextView txtPrice;
	/** 背景图片 */
	private ImageView imgPic;
	/** 更新UI时间周期 */
	private static final int UPDATE_UI_TIME = 500;
	/** 正在播放的动画 */
	private ImageView imgPlayingAnimation;
	/** 当前正在播放的内容 */
	private PlayModel playModel;
	/** 当前播放状态 */
	private Status currentPlayStatus = Status.idle;

	/**
	 * Rebuilt with a new adapter each time playMusic selects a model.
	 */
	private ListView lvOption;

	/**
	 * Gates the present and commend actions (codes 7 and 8). It is set once a playable URL or ring
	 * ID is known, in playMusic(String) and in the cmdGetRing result.
	 */
	private boolean isGetRingID = false;
	
	/**
	 * True from createView until onDestroyView. It keeps polling alive and decides whether service
	 * callbacks should stop playback.
	 */
	private boolean isRuning = false;

	/**
	 * resID of the model most recently passed to playMusic. PicHandler instances check against it
	 * before showing an image.
	 */
	private long currentResId = 0;

	/**
	 * Registered with the service by playMusic(String). Messages 4 and 5 trigger an immediate
	 * polling tick and a button refresh. Once the view is destroyed, they stop playback instead.
	 */
	private final Handler playServiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 4 || msg.what == 5) {
				mHandler.removeMessages(0);
				mHandler.sendEmptyMessage(0);
				setPlayStatus(MusicPlayerServiceManager.getPlayerStatus(), false);
				if(!isRuning){
					ImusicApplication.getInstence().stopPlayMusic(true);
				}
			}
		}
	};

	/**
	 * 获取菜单列表内容
	 * 
	 * @return
	 */
	private List<String> getListOptionText() {
		// The base list comes from the single-track or ring-box string array. Entries are then
		// filtered for the current model, and the list is emptied when there is none.
		List<String> result = new ArrayList<String>();
		if (TextUtils.isEmpty(ringBoxName)) {
			Collections.addAll(result, ResManager.getInstance(
					getSherlockActivity()).getStringArray(
					R.array.subPlayOptions));
		} else {
			// 字符数组
			Collections.addAll(result, ResManager.getInstance(
					getSherlockActivity()).getStringArray(
					R.array.subPlayOptions_ringbox));
		}

		// 资源如果是空，清空选项
		if (playModel != null) {
			// musicType 3 maps to 0 and keeps only codes above 5. Every other musicType maps to 1
			// and keeps codes 0 to 5.
			int playModelType = playModel.musicType == 2 ? 1
					: (playModel.musicType == 3 ? 0 : 1);
			// 判断该内容是否是彩铃
			boolean isCrbt = false;
			// Scans every locally stored CRBTInfo record. A match on either the record's resID or
			// any ColorRing in its list marks the track as an owned ring-back tone. The inner
			// break leaves only the ColorRing loop, but isCrbt stays true.
			DefaultDAO dao = new DefaultDAO(getSherlockActivity());
			List<CRBTInfo> records = dao.queryToModel(CRBTInfo.class, true,
					null, null, null);
			for (CRBTInfo record : records) {
				if (playModel.resID == record.resID) {
					isCrbt = true;
					break;
				}
				List<ColorRing> clist = record.getCrList();
				if (clist != null && clist.size() > 0) {
					for (ColorRing cr : clist) {
						if (playModel.resID == cr.resId) {
							isCrbt = true;
							break;
						}
					}
				}
			}
			Iterator<String> it = result.iterator();
			while (it.hasNext()) {
				String item = it.next();
				String[] strArr = item.split(";");
				// Items that do not split into three parts are dropped. A non-numeric first part
				// would make Integer.parseInt throw NumberFormatException.
				if (strArr.length != 3) {
					it.remove();
					continue;
				}
				int event = Integer.parseInt(strArr[0]);
				if (playModelType == 1) {
					if (event > 5) {
						it.remove();
						continue;
					}
					// Ownership decides between order and set-default. For example, an owned track
					// loses code 0 and keeps 1, while an unowned one loses 1 and keeps 0.
					if (isCrbt && event == 0) {
						it.remove();
						continue;
					} else if (!isCrbt && event == 1) {
						it.remove();
						continue;
					}
					if (playModel.isDefault && event == 1) {
						it.remove();
						continue;
					}
					// These server switches default to 1 when absent. A value of 0 hides the
					// matching present or commend option.
					int isCrPresent = NetConfig.getIntConfig("isCrPresent", 1);
					if (isCrPresent == 0 && event == 2) {
						it.remove();
						continue;
					}
					int isCrCommend = NetConfig
							.getIntConfig("isCrCommend", 1);
					if (isCrCommend == 0 && event == 3) {
						it.remove();
						continue;
					}
				} else {
					// Non-ring-back content keeps codes 6 to 10, with the same default and
					// server-switch filtering applied to codes 6, 7 and 8.
					if (event <= 5) {
						it.remove();
						continue;
					}
					if (playModel.isDefault && event == 6) {
						it.remove();
						continue;
					}
					int isZlPresent = NetConfig.getIntConfig("isZlPresent", 1);
					if (isZlPresent == 0 && event == 7) {
						it.remove();
						continue;
					}
					int isZlCommend = NetConfig.getIntConfig("isZlCommend", 1);
					if (isZlCommend == 0 && event == 8) {
						it.remove();
						continue;
					}
				}
			}
		} else {
			result.clear();
		}
		return result;
	}

	/**
	 * Returns early on a null parent. Each call replaces the adapter, so the options match the
	 * model selected at that moment.
	 */
	private void initListView(View parent) {
		if (parent == null)
			return;
		lvOption = (ListView) parent.findViewById(R.id.lvOption);
		lvOption.setAdapter(new OptionAdapter(getListOptionText()));
		lvOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (view == null)
					return;
				// Reads back the code that OptionAdapter stored as the row's plain tag.
				int event = Integer.parseInt(view.getTag().toString());
				// Each action below edits the object returned by clone(), not the playModel field
				// itself.
				PlayModel playModel = SubPlayer.this.playModel.clone();
				SherlockFragmentActivity activity = getSherlockActivity();
				switch (event) {
				case 0:// 订购彩铃
					// Ordering is offered only for musicType 2, and in ring-box mode the box's ID
					// and type are sent instead of the track's.
					if (playModel != null && playModel.musicType == 2) {
						if (ringBoxID != 0) {
							playModel.resID = ringBoxID;
							playModel.type = ringBoxType;
						}
						ServiceManager.getInstance().purchaseCRBT(activity,
								playModel);
					}
					break;
				case 1:// 设为默认彩铃
					if (ringBoxID != 0) {
						playModel.resID = ringBoxID;
						playModel.type = ringBoxType;
					}
					ServiceManager.getInstance().setDefaultCRBT(activity,
							playModel, null);
					break;
				case 2:// 赠送彩铃
					if (ringBoxID != 0) {
						playModel.resID = ringBoxID;
						playModel.type = ringBoxType;
					}
					ServiceManager.getInstance().presentCRBT(activity,
							playModel);
					break;
				case 3:// 推荐彩铃
					if (ringBoxID != 0) {
						playModel.resID = ringBoxID;
						playModel.type = ringBoxType;
					}
					ServiceManager.getInstance().commendCrbt(activity,
							playModel);
					break;
				case 4:// 分享彩铃
					// In ring-box mode the shared text uses the box name as the music name and
					// includes colorRingId.
					if (TextUtils.isEmpty(ringBoxName)) {
						AppUtil.share(activity, AppUtils.getShareText(activity,
								playModel));
					} else {
						playModel.musicName = ringBoxName;
						AppUtil.share(activity, AppUtils.getShareText(activity,
								playModel, colorRingId));
					}
					break;
				case 5:// 取消彩铃
					if (ringBoxID != 0) {
						playModel.resID = ringBoxID;
						playModel.type = ringBoxType;
					}
					ServiceManager.getInstance().delCrbt(activity, playModel,
							null);
					break;
				case 6:// 设为铃音
					// 设置铃音的musicType
					if (URLUtil.isHttpUrl(playModel.downloadUrl)) {
						playModel.musicType = 1;
					} else {
						playModel.musicType = 0;
					}
					ServiceManager.getInstance().setDefaultRing(activity,
							playModel, null);
					break;
				// 震动铃
				case 7:// 赠送震动铃
					// Ignored until the ring ID has been resolved. Before that, resID may still be
					// the catalogue ID rather than the ring's.
					if (isGetRingID) {
						ServiceManager.getInstance().presentRes(activity,
								playModel, true);
					}
					break;
				case 8:// 推荐震动铃
					if (isGetRingID) {
						ServiceManager.getInstance().commendRes(activity,
								playModel, true);
					}
					break;
				case 9: {
					// 删除铃音
					playModel.downloadUrl = playModel.musicUrl;
					ServiceManager.getInstance().delRingInfo(activity,
							playModel, null);
				}
					break;
				case 10: {// 分享铃音
					if (TextUtils.isEmpty(ringBoxName)) {
						AppUtil.share(activity, AppUtils.getShareText(activity,
								playModel));
					} else {
						AppUtil.share(activity, AppUtils.getShareText(activity,
								playModel, colorRingId));
					}
				}
					break;
				}
			}
		});
	}

	private void initPicAndMusicInfo(View parent) {
		imgPic = (ImageView) parent.findViewById(R.id.imgPic);
		// Makes the artwork square once its width is known. For example, a width of 720 gives a
		// height of 720. The listener removes itself and returns false, which cancels that one
		// draw so the new size is laid out first.
		imgPic.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						ViewGroup.LayoutParams params = imgPic.getLayoutParams();
						if (params == null)
							params = new LinearLayout.LayoutParams(imgPic
									.getWidth(), imgPic.getWidth());
						params.height = imgPic.getWidth();
						imgPic.setLayoutParams(params);
						imgPic.getViewTreeObserver().removeOnPreDrawListener(
								this);
						return false;
					}
				});
		txtMusicName = (TextView) parent.findViewById(R.id.txtMusicName);
		txtSongerName = (TextView) parent.findViewById(R.id.txtSongerName);
		txtPrice = (TextView) parent.findViewById(R.id.txtPrice);
		imgPlayingAnimation = (ImageView) parent
				.findViewById(R.id.imgPlayingAnimation);
	}

	private void initPlayControlBtn(View parent) {
		btnPlayOrPause = (ImageView) parent.findViewById(R.id.btnPlayOrPause);
		btnPlayOrPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks act only while the button's drawable is not a BitmapDrawable. Paused
				// resumes, started pauses, and any other status replays the model flagged
				// isPlaying.
				if (!(btnPlayOrPause.getDrawable() instanceof BitmapDrawable)) {
					Status status = MusicPlayerServiceManager.getPlayerStatus();
					// A one-item list is set to loop before any state change.
					if (playModelList != null && playModelList.size() == 1) {
						MusicPlayerServiceManager.setLooping(true);
					}
					if (status == Status.paused) {
						MusicPlayerServiceManager.rePlay();
					} else if (status == Status.started) {
						MusicPlayerServiceManager.pause();
					} else if (playModelList != null) {
						for (PlayModel playModel : playModelList) {
							if (playModel.isPlaying) {
								playMusic(playModel);
								break;
							}
						}
					}
				}
			}
		});
		btnPlayNext = (ImageView) parent.findViewById(R.id.btnPlayNext);
		// Next and previous both go through playNextMusic, which wraps around the list ends.
		btnPlayNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playNextMusic(true);
			}
		});
		btnPlayPre = (ImageView) parent.findViewById(R.id.btnPlayPre);
		btnPlayPre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playNextMusic(false);
			}
		});
	}

	private void initSeekBar(View parent) {
		sbPlayer = (SeekBar) parent.findViewById(R.id.sbPlayer);
		sbPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks only when the finger is lifted. Progress is in milliseconds, because
				// mHandler sets the max to the track duration.
				MusicPlayerServiceManager.seekTo(seekBar.getProgress());
			}
		});
	}

	private void playMusic(PlayModel playModel) {
		if (playModel == null)
			return;
		// currentResId is updated first, so an artwork callback still pending for the previous
		// track fails its resID check.
		currentResId = playModel.resID;
		mHandler.removeMessages(0);

		// Marks the model so the play button and onActivityCreated can find it in the playlist.
		playModel.isPlaying = true;
		this.playModel = playModel;

		initListView(getView());

		// 如果不是彩铃盒
		if (TextUtils.isEmpty(ringBoxName)) {
			txtMusicName.setText(playModel.musicName);
			txtSongerName.setText(playModel.songerName);

			if (TextUtils.isEmpty(playModel.price)) {
				txtPrice.setText(null);
			} else {
				txtPrice.setText(String.format(getStrings(R.string.crbt_price),
						playModel.price));
			}
			txtSongerName.setSingleLine(true);
		} else {
			txtMusicName.setText(R.string.playing);
			txtSongerName.setText(playModel.musicName);
			txtPrice.setText(playModel.songerName);
			txtSongerName.setSingleLine(false);
		}
		// The default image is shown until the first picInfos URL has loaded. Only a message with
		// what 0 whose resID still matches replaces it.
		imgPic.setImageDrawable(ResManager.getInstance(getSherlockActivity())
				.getDrawable(R.drawable.music_image_default));
		if (playModel.picInfos != null && !playModel.picInfos.isEmpty()) {
			PicHandler picHandler = new PicHandler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 0) {
						if (resID == currentResId) {
							imgPic.setImageDrawable((Drawable) msg.obj);
						}
					}
				}
			};
			picHandler.resID = playModel.resID;
			NetworkDrawable.getNetworkDrawable(getSherlockActivity(),
					playModel.picInfos.get(0), picHandler);
		}

		String title = null;
		if (TextUtils.isEmpty(ringBoxName)) {
			if (playModel.musicType == 2) {
				title = getSherlockActivity().getString(
						R.string.crbt_try_listen);
			} else if (playModel.musicType == 3) {
				title = getSherlockActivity().getString(
						R.string.vibratring_try_listen);
				txtPrice.setText(R.string.free_price);
			}

		} else {
			// In ring-box mode the box name is joined to the many_count string, and the result is
			// formatted with the playlist size.
			title = String.format(ringBoxName + getStrings(R.string.many_count), playModelList.size());
		}
		if (title != null) {
			getSherlockActivity().getSupportActionBar().setTitle(title);
		}

		if (!TextUtils.isEmpty(playModel.musicUrl)) {
			// The notification is assigned on the service's static fields before playback starts.
			MusicPlayerService.notification = AppUtils.getNotification(
					getSherlockActivity(), playModel.musicName,
					playModel.songerName);
			MusicPlayerService.notification_id = 100002;
			playMusic(playModel.musicUrl);
			if (TextUtils.isEmpty(ringBoxName)) {
				// Without a price, cmdGetRing fetches price and play time. An empty price becomes
				// the free string, and crPlayTime in seconds becomes milliseconds, for example 30
				// becomes 30000.
				if (TextUtils.isEmpty(playModel.price)) {
					// 获取彩铃价格和彩铃播放时间
					NetworkManager.getInstance().cmdGetRing(getSherlockActivity(),
							playModel.resID, playModel.type,
							new QuietHandler(getSherlockActivity()) {
								protected void networkEnd(Object object) {
									if (object instanceof CmdGetRing) {
										CmdGetRing getRing = (CmdGetRing) object;
										if (TextUtils.isEmpty(getRing.response.crPrice)) {
											playModel.price = getStrings(R.string.free);
										} else {
											playModel.price = getRing.response.crPrice;
										}
										playModel.playTime = getRing.response.crPlayTime
												.intValue() * 1000;
										txtPrice.setText(String.format(
												getStrings(R.string.crbt_price), playModel.price));
									}
								};
							});
				} else {
					txtPrice.setText(String.format(getStrings(R.string.crbt_price),
							playModel.price));
				}
			}
		} else if (!NetworkUtil.isNetworkConnectivity(getSherlockActivity())) {
			Toast.makeText(getSherlockActivity(),
					R.string.net_error_no_playing, Toast.LENGTH_SHORT).show();
			getSherlockActivity().finish();
		} else {
			// 音乐url为空，先查次音乐的url
			PicHandler picHandler = new PicHandler() {
				@Override
				public void handleMessage(final Message msg) {
					if (msg.obj instanceof Drawable
							&& getSherlockActivity() != null) {
						if (resID == currentResId) {
							getSherlockActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									imgPic.setImageDrawable((Drawable) msg.obj);
								}
							});
						}
					}
				}
			};
			picHandler.resID = playModel.resID;
			NetworkManager.getInstance().cmdGetRing(getSherlockActivity(),
					playModel.resID, playModel.type,
					new QuietHandler(getSherlockActivity()) {
						@SuppressWarnings("deprecation")
						@Override
						protected void networkEnd(Object object) {
								if (object instanceof CmdGetRing) {
									CmdGetRing getRing = (CmdGetRing) object;
									// Any pictures in the response replace picInfos with their
									// URLs.
									if (getRing.response.pics != null
											&& getRing.response.pics.size() > 0) {
										playModel.picInfos = new ArrayList<String>();
										for (PicInfo info : getRing.response.pics) {
											playModel.picInfos.add(info.picUrl);
										}
									}
									playModel.price = getRing.response.crPrice;
									playModel.flag = getRing.response.flag
											.toJSON(null).toString();
									// For musicType 3 the first RingInfo supplies the playable
									// URL, and resID and type switch to that ring's ID and type 2.
									// With no rings, musicUrl becomes null and the failure toast
									// below is shown.
									if (playModel.musicType == 3) {
										if (!playModel.allowRingListen()) {
											Toast.makeText(context,
													R.string.support_no_vibratering_try_listen,
													Toast.LENGTH_SHORT).show();
											getSherlockActivity().finish();
											return;
										}
										if (getRing.response.rings != null
												&& getRing.response.rings
														.size() > 0) {
											RingInfo info = getRing.response.rings
													.get(0);
											playModel.resID = info.ringId;
											playModel.type = 2;
											playModel.musicUrl = info.ringUrl;

											playModel.downloadUrl = info.ringUrl;

											if (info.playTime.intValue() > 0) {
												playModel.playTime = info.playTime
														.intValue() * 1000;
											}
											isGetRingID = true;
										} else {
											playModel.musicUrl = null;
										}
									} else {
										// Other types play crUrl with type 4. playTime is updated
										// only when the server gives a positive value.
										playModel.musicUrl = getRing.response.crUrl;
										playModel.type = 4;
										if (getRing.response.crPlayTime
												.intValue() > 0) {
											playModel.playTime = getRing.response.crPlayTime
													.intValue() * 1000;
										}
										isGetRingID = true;
									}
									// An empty URL sets the error status, so the button shows the
									// play style and the loading animation stops.
									if (TextUtils.isEmpty(playModel.musicUrl)) {
										Toast.makeText(context,
												R.string.play_fail_try,
												Toast.LENGTH_SHORT).show();
										setPlayStatus(Status.error, false);
									} else {
										MusicPlayerService.notification = AppUtils
												.getNotification(
														getSherlockActivity(),
														playModel.musicName,
														playModel.songerName);
										MusicPlayerService.notification_id = 100002;
										playMusic(playModel.musicUrl);
									}
									// For ring-back content the price is filled in only if still
									// empty. If listening is not allowed, playback that has
									// already started is stopped and the screen closes.
									if (playModel.musicType == 2) {
										getSherlockActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														if (TextUtils
																.isEmpty(txtPrice
																		.getText())) {
															txtPrice.setText(String.format(getStrings(R.string.crbt_price), getRing.response.crPrice));
														}
													}
												});
										if (!playModel.allowCRBTListen()) {
											Toast.makeText(
													context,
													R.string.support_no_crbt_try_listen,
													Toast.LENGTH_SHORT).show();
											MusicPlayerServiceManager.stop();
											getSherlockActivity().finish();
											return;
										}
									}
									if (getRing.response.pics != null
											&& !getRing.response.pics
													.isEmpty()) {
										NetworkDrawable.getNetworkDrawable(
												context,
												getRing.response.pics.get(0).picUrl,
												picHandler);
									}
								}
						}

						@Override
						protected void networkError(Object object,
								String errorCode, String errorMsg) {
							// Falls back to a generic message when the server sends none.
							if (TextUtils.isEmpty(errorMsg)) {
								errorMsg = getSherlockActivity().getResources()
										.getString(R.string.get_url_fail_try);
							}
							Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT)
									.show();
							setPlayStatus(Status.error, false);
						};
					});
		}
	}

	/**
	 * 播放url
	 * 
	 * @param url
	 */
	private void playMusic(String url) {
		// Marks the ring ID as known and resets the status to idle. If the status was already
		// idle, setPlayStatus changes nothing.
		isGetRingID = true;
		setPlayStatus(Status.idle, false);
		// On success, playServiceHandler is registered, and polling resumes when the service sends
		// message 4 or 5. On failure, the error status is applied on the UI thread.
		if (ImusicApplication.getInstence().playMusic(getSherlockActivity(),
				url, false)) {
			mHandler.removeMessages(0);
			MusicPlayerServiceManager.setHandler(playServiceHandler);
		} else {
			getSherlockActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setPlayStatus(Status.error, false);
				}
			});
		}
	}

	/**
	 * 播放下一首音乐
	 * 
	 * @param next
	 * @return
	 */
	private boolean playNextMusic(boolean next) {
		// Returns false only for a null or empty list. A one-item list restarts the same track by
		// seeking to 0 while started, or by replaying it otherwise.
		boolean isOk = false;
		if (playModelList != null && playModelList.size() > 0) {
			if (playModelList.size() == 1) {
				if (MusicPlayerServiceManager.getPlayerStatus() == Status.started) {
					MusicPlayerServiceManager.seekTo(0);
				} else {
					playMusic(playModel);
				}
				isOk = true;
			} else {
				int size = playModelList.size();
				int index = -1;
				// The current model is found by reference. If it is not in the list, index falls
				// back to 0 and nextIndex stays 0, so the first item plays.
				for (int i = 0; i < size; i++) {
					if (playModelList.get(i) == playModel) {
						index = i;
						break;
					}
				}
				int nextIndex = 0;
				if (index == -1) {
					index = 0;
				} else {
					if (next) {
						nextIndex = index + 1;
					} else {
						nextIndex = index - 1;
					}
				}
				// Wraps at both ends. For example, with size 3, next from index 2 gives 3, which
				// becomes 0, and previous from index 0 gives -1, which becomes 2.
				if (nextIndex >= size) {
					nextIndex = 0;
				} else if (nextIndex < 0) {
					nextIndex = size - 1;
				}
				playMusic(playModelList.get(nextIndex));
				isOk = true;
			}
		}
		return isOk;
	}

	/**
	 * 设置状态
	 * 
	 * @param status
	 */
	private void setPlayStatus(Status status, boolean force) {
		// Nothing happens when the status is unchanged, unless force is set.
		Status oldStatus = currentPlayStatus;
		if (currentPlayStatus != status || force) {
			currentPlayStatus = status;
			// Started shows the pause style and runs the playing animation.
			if (status == Status.started) {
				AnimationUtil.stopAnimation(btnPlayOrPause);
				SkinManager.getInstance().setStyle(btnPlayOrPause,
						"PLAYER_PAUSE");

				Drawable drawable = imgPlayingAnimation.getDrawable();
				if (drawable instanceof AnimationDrawable) {
					AnimationDrawable animation = (AnimationDrawable) drawable;
					animation.start();
				}
				imgPlayingAnimation.setVisibility(View.VISIBLE);
			} else {
				// Preparing shows the loading animation, and every other status shows the play
				// style.
				if (status == Status.preparing || oldStatus == null) {
					SkinManager.getInstance().startAnimation(btnPlayOrPause,
							"PLAYER_LOADING");
				} else {
					AnimationUtil.stopAnimation(btnPlayOrPause);
					SkinManager.getInstance().setStyle(btnPlayOrPause,
							"PLAYER_PLAY");
				}
				// The playing animation stops for every non-started status. It stays visible only
				// when paused, and visibility changes only if the drawable is an
				// AnimationDrawable.
				if (imgPlayingAnimation.getDrawable() instanceof AnimationDrawable) {
					( (AnimationDrawable) imgPlayingAnimation.getDrawable()).stop();
					if (status == Status.paused) {
						imgPlayingAnimation.setVisibility(View.VISIBLE);
					} else {
						imgPlayingAnimation.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	@Override
	protected View createView() {
		// isRuning is set before the views exist, so service callbacks during setup do not stop
		// playback.
		isRuning = true;
		contentView = SkinManager.getInstance().layoutInflate(
				getSherlockActivity(), R.layout.subplayer);
		ViewGroup.LayoutParams params = contentView.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// The root view is forced to fill its parent in both directions, whatever the inflated
		// layout parameters were.
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		contentView.setLayoutParams(params);

		initPicAndMusicInfo(contentView);

		txtCurrentTime = (TextView) contentView
				.findViewById(R.id.txtCurrentTime);
		txtMusicTime = (TextView) contentView.findViewById(R.id.txtMusicTime);

		initPlayControlBtn(contentView);
		initSeekBar(contentView);

		// playModel is still null here, so the option list starts empty until playMusic rebuilds
		// it.
		initListView(contentView);

		return contentView;
	}

	@Override
	public Fragment getFragment() {
		// EmptyActivity gets a fresh instance each time, and all shared data comes from the static
		// fields.
		return new SubPlayer();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// Runs after createView, so the views exist. If no model in the list is flagged isPlaying,
		// nothing starts.
		if (playModelList != null) {
			for (PlayModel playModel : playModelList) {
				if (playModel.isPlaying) {
					playMusic(playModel);
					break;
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Playback and polling stop with the view. Clearing isRuning also makes later service
		// callbacks stop playback.
		ImusicApplication.getInstence().stopPlayMusic(true);
		mHandler.removeMessages(0);
		isRuning = false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops playback before closing. Other keys return false so the host handles them.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			ImusicApplication.getInstence().stopPlayMusic(true);
			getSherlockActivity().finish();
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar home button behaves the same as Back.
		if (item.getItemId() == android.R.id.home) {
			ImusicApplication.getInstence().stopPlayMusic(true);
			getSherlockActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setSkin() {
		// In single-track mode txtPrice is styled twice, and the later TEXT_NOTIFICATION style is
		// the one that remains.
		AppUtils.initActionBar(getSherlockActivity().getSupportActionBar());
		ResManager res = ResManager.getInstance(getActivity());
		SkinManager skin = SkinManager.getInstance();
		SkinManager.getInstance().setStyle(contentView,"MAIN_BG");
		SkinManager.getInstance().setStyle(contentView.findViewById(R.id.llPlayControllBar),"PLAYER_MINI_BAR");
		SkinManager.getInstance().setStyle(btnPlayPre, "PLAYER_PREVIOUS");

		SkinManager.getInstance().setStyle(btnPlayOrPause, "PLAYER_PLAY");

		SkinManager.getInstance().setStyle(btnPlayNext, "PLAYER_NEXT");

		SkinManager.getInstance().setStyle(txtMusicTime, "PLAYER_MUSIC_TIME");

		SkinManager.getInstance().setStyle(txtCurrentTime, "PLAYER_CURRENT_TIME");

		if (TextUtils.isEmpty(ringBoxName)) {
			skin.setStyle(txtMusicName, "TEXT_5");

			skin.setStyle(txtSongerName, "TEXT_4");

			skin.setStyle(txtPrice, "TEXT_4");
			
			skin.setStyle(txtPrice, "TEXT_NOTIFICATION");
		} else {
			skin.setStyle(txtMusicName, "TEXT_3");

			skin.setStyle(txtSongerName, "TEXT_5");

			skin.setStyle(txtPrice, "TEXT_4");
		}
		skin.setStyle(lvOption, "LIST_VIEW");

		sbPlayer.setThumb(res.getDrawable(R.drawable.thumb));

		((BaseAdapter) lvOption.getAdapter()).notifyDataSetChanged();
		// force re-applies the button style for the real player status, because the generic
		// PLAYER_PLAY style set above may not match it.
		setPlayStatus(MusicPlayerServiceManager.getPlayerStatus(), true);
	}

}
