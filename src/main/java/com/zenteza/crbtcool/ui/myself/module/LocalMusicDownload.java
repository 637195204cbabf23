/*
 * Keeps a persistent queue of song downloads in the DownloadInfo table and shows it as a list
 * fragment whose rows can be paused, resumed, played or deleted. A download starts at
 * downloadMusic, which posts to mhandler. mhandler looks the song up with cmdGetRing, buying it
 * first when priceFlag is 1, and saveDownloadInfoAndStart stores the row as STATE_START, or as
 * STATE_WAIT when another row is already in STATE_START, so one transfer runs at a time. download
 * then resolves the URL, starts the lyric and picture threads, and startDownload streams the file
 * to a .dat path, writing progress and state to the database and broadcasting each change; when a
 * transfer ends or fails, downloadNext promotes the oldest waiting row, through statueReceiver
 * while this fragment's view exists and otherwise directly from the static callbacks.
 */
package com.zenteza.crbtcool.ui.myself.module;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.AppUtil;
import com.telmerex.globalLibrary.util.DownloadFileUtil;
import com.telmerex.globalLibrary.util.FileUtil;
import com.telmerex.globalLibrary.util.MediaUtil;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.globalLibrary.util.Pinyin4JUtil;
import com.telmerex.globalLibrary.util.ReferenceCache;
import com.telmerex.model.DownloadInfo;
import com.telmerex.model.MusicInfo;
import com.telmerex.model.MusicInfoManager;
import com.telmerex.model.PlayModel;
import com.telmerex.model.Ring;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetRing;
import com.telmerex.net.imusic.CmdResDownLoadNotify;
import com.telmerex.net.imusic.element.PicInfo;
import com.telmerex.util.AppUtils;
import com.telmerex.util.DeviceUtil;
import com.telmerex.util.ServiceManager;
import com.telmerex.util.ViewUtil;
import com.telmerex.view.HintImageView;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.player.mainPlayer.MainPlayer;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 本地音乐 --> 下载
 *
 */
public class LocalMusicDownload extends BaseFragment {

	/**
	 * Root view inflated in createView; initListView and setSkin look up their views through it,
	 * so both need createView to have run first.
	 */
	private View contentView;
	/**
	 * Static so the static handlers and statueReceiver can reach a context; it is set on every
	 * createView and is not cleared in onDestroyView.
	 */
	private static Activity activity;
	/** 下载界面不存在时用于继续下载下一首的Activity */
	public static Activity imusicMainActivity;

	/**
	 * Shown instead of the list when the table has no rows.
	 */
	private HintImageView hintText;
	private ListView playlist;
	/**
	 * Null until the first non-empty load in initListView, and reset to null in onDestroyView, so
	 * every use checks for null first.
	 */
	private MyAdapter mAdapter;

	/**
	 * Handle returned by DialogManager.showListDialog for the row menu; statueReceiver passes it
	 * to closeDialog when the row finishes or fails, so the user cannot act on a menu that is out
	 * of date.
	 */
	private String currentDialogFlag;
	/**
	 * Time of the last menu popup; a second menu tap within 1000 ms of it is dropped in
	 * MyAdapter.mHandler.
	 */
	private long lastClickItemTime;

	/**
	 * Token returned by DownloadFileUtil.download for the latest transfer. It is passed to
	 * cancelDownload to stop that transfer, and startDownload's callback drops any message whose
	 * flag differs from it.
	 */
	private static String musicDownloadFlag; // 音乐下载的Flag

	// 下载状态
	/** 下载中 */
	public final static int STATE_START = 0;
	/** 下载完成 */
	public final static int STATE_END = 1;
	/** 下载失败 */
	public final static int STATE_DEL = 2;
	/** 下载暂停 */
	public final static int STATE_PAUSE = 3;
	/** 等待下载 */
	public final static int STATE_WAIT = 4;

	/**
	 * Created without a Looper, so it runs on the thread that initialized this class. Each message
	 * carries an Object[] of {activity, optional callback Handler}, the DownloadInfo under the
	 * bundle key "info", and arg1 nonzero when the "added to queue" toast should show.
	 */
	private static final Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			Object[] objs = (Object[]) msg.obj;
			final Activity activity = (Activity) objs[0];
			// The second slot may be null when the caller passed no callback; every reply below
			// checks it before use.
			final Handler handler = (objs[1] instanceof Handler ? (Handler) objs[1]
					: null);
			final DownloadInfo downloadInfo = msg.getData()
					.getParcelable("info");
			// 是否提示已加入下载队列
			final boolean showToast = msg.arg1 != 0;
			// Asks the server for the song's details before anything is stored, so a song that
			// cannot be downloaded never enters the queue.
			NetworkManager.getInstance().cmdGetRing(activity,
					downloadInfo.resID, downloadInfo.resType,
					new QuietHandler(activity) {
						@Override
						protected void networkEnd(Object obj) {
							if (obj instanceof CmdGetRing) {
								CmdGetRing cmdGetRing = (CmdGetRing) obj;
								// A priceFlag of 1 routes through purchaseRes; its handler reports
								// success as what == 1 with the URL in msg.obj, and only then is
								// the row queued.
								if (cmdGetRing.response.flag.priceFlag == 1) {
									ServiceManager.getInstance().purchaseRes(
											activity, downloadInfo.resID,
											downloadInfo.resType, true,
											new Handler() {
												public void handleMessage(
														Message msg) {
													if (msg.what == 1
															&& msg.obj != null) {
														downloadInfo.downloadUrl = msg.obj
																.toString();
														saveDownloadInfoAndStart(
																showToast,
																activity,
																downloadInfo);
													}
													// The caller's handler gets an empty message 0
													// whether or not the purchase succeeded, so it can
													// stop waiting either way.
													if (handler != null) {
														handler.sendEmptyMessage(0);
													}
												}
											});
								} else if (TextUtils
										.isEmpty(cmdGetRing.response.fullDownloadUrl)) {
									// With no full download URL the user is told the song cannot
									// be downloaded; no row is written.
									Toast.makeText(activity,
											R.string.the_song_no_download,
											Toast.LENGTH_SHORT).show();
									if (handler != null) {
										handler.sendEmptyMessage(0);
									}
								} else {
									// The URL from this response is not stored here; download()
									// asks the server again when downloadUrl is still empty.
									saveDownloadInfoAndStart(showToast,
											activity, downloadInfo);
									if (handler != null) {
										handler.sendEmptyMessage(0);
									}
								}
							}
						}

						@Override
						public void onError(Object obj) {
							AppUtils.showToast(activity, activity
									.getString(R.string.network_exception_retry));
							downloadInfo.state = STATE_DEL;
							new DefaultDAO(activity).update(downloadInfo,
									new String[] { "state" },
									"resID=? and resType=?",
									new String[] {
											String.valueOf(downloadInfo.resID),
											String.valueOf(downloadInfo.resType) });
							// While the list view is alive its receiver calls downloadNext 500 ms
							// after a STATE_DEL broadcast; otherwise it has to be called directly
							// here.
							if (!isDownloadStatuRegisted) {
								Activity aty = activity;
								// Falls back to the activity set in imusicMainActivity when the
								// captured one is null.
								if (aty == null) {
									aty = imusicMainActivity;
								}
								if (aty != null) {
									downloadNext(aty);
								}
							} else {
								Intent i = new Intent(
										"crbtcool.changeDownloadState");
								i.putExtra("downloadInfo", downloadInfo);
								activity.sendBroadcast(i);
							}
							if (handler != null) {
								handler.sendEmptyMessage(0);
							}
						}

						// Decides the row's new state and persists it. The order matters: network,
						// then storage, then an existing .mp3, then an existing row, and only then
						// is START or WAIT chosen from whether another row is in STATE_START.
						private void saveDownloadInfoAndStart(
								boolean showToast, final Activity activity,
								final DownloadInfo downloadInfo) {
							final DefaultDAO dao = new DefaultDAO(activity);
							// Network may have dropped since downloadMusic checked it; the row is
							// saved as failed so the user can tap to retry.
							if (!NetworkUtil.isNetworkConnectivity(activity)) {// 再次判断当前是否有网络连接
								downloadInfo.state = STATE_DEL;
								dao.insertOrUpdate(downloadInfo,
										new String[] { "state" },
										"resID=? and resType=?",
										new String[] {
												String.valueOf(downloadInfo.resID),
												String.valueOf(downloadInfo.resType) });
								showDownloadInfo(downloadInfo);
								return;
							}
							if (downloadInfo == null || activity == null) {
								return;
							}
							// Without external storage nothing can be written, so the row is
							// marked failed and the user is told why.
							if (!PhoneUtil.isHaveSDCard()) {
								downloadInfo.state = STATE_DEL;
								dao.updateByPrimaryKey(downloadInfo);
								showDownloadInfo(downloadInfo);
								Toast.makeText(activity, "未检测到可用的SD卡，无法完成下载",
										Toast.LENGTH_SHORT).show();
								return;
							}
							// 判断当前歌曲文件本地是否已存在
							final String path = getMusicDownloadPath(activity,
									downloadInfo);
							// The final file name is the base path plus ".mp3", the name
							// startDownload gives a finished .dat file, so a matching MusicInfo
							// row whose file is still on disk means the song is already local.
							List<MusicInfo> filelist = dao.queryToModel(
									MusicInfo.class, true,
									"path=?",
									new String[] { path + ".mp3" }, null);
							if (null!=filelist && !filelist.isEmpty() && FileUtil.fileExists(filelist.get(0).path)) {
								
								downloadInfo.state = STATE_END;
								dao.updateByPrimaryKey(downloadInfo);
								showDownloadInfo(downloadInfo);
								Toast.makeText(activity, "歌曲已存在，请至本地音乐中查看",
										Toast.LENGTH_SHORT).show();
								return;
							}
							
							// Looks for an earlier row for the same resource so that a retried or
							// resumed download reuses it instead of adding a duplicate.
							List<DownloadInfo> infolist = dao.queryToModel(
									DownloadInfo.class, true,
									"resID=? and resType=?",
									new String[] {
											String.valueOf(downloadInfo.resID),
											String.valueOf(downloadInfo.resType) },
									null);
							// Every row in STATE_START; one or more of them makes the new request
							// wait.
							List<DownloadInfo> startInfoList = dao.queryToModel(
									DownloadInfo.class, true, "state=?",
									new String[] { String.valueOf(STATE_START) }, null);
							boolean hasStartInfo = startInfoList == null ? false
									: startInfoList.size() > 0;
							DownloadInfo info = null;
							// Reuses the stored row. A finished row whose file still exists stops
							// here with a toast; otherwise the row is restarted.
							if (infolist != null && infolist.size() > 0) {
								info = infolist.get(0);
								if (info.state == LocalMusicDownload.STATE_END) {
									File file = new File(info.savePath);
									if (file.exists() && file.isFile()) {
										Toast.makeText(activity, "歌曲已下载完成，请至我的下载中查看",
												Toast.LENGTH_SHORT).show();
										return;
									}
								}
								// A finished row whose file is gone starts again from 0 bytes,
								// while a paused or failed row keeps downloadSize, so a song
								// stopped at 2 MB resumes at 2 MB.
								info.downloadSize = (info.state == LocalMusicDownload.STATE_END ? 0
										: info.downloadSize);
								info.state = hasStartInfo ? STATE_WAIT
										: STATE_START;
							} else {
								// New resource: the passed object itself becomes the row to
								// insert.
								info = downloadInfo;
								downloadInfo.state = hasStartInfo ? STATE_WAIT
										: STATE_START;
							}
							// Two or more rows in STATE_START break the one-at-a-time rule, so all
							// of them, selected by state 0, are set back to STATE_WAIT;
							// hasStartInfo is then true, so this row is a waiting one too.
							if (startInfoList != null
									&& startInfoList.size() > 1) { // 出现多个下载中时，全部改为等待状态
								DownloadInfo temp = new DownloadInfo();
								temp.state = STATE_WAIT;
								dao.update(temp, new String[] { "state" },
										"state=?", new String[] { String.valueOf(0) });
							}
							// Writes the row keyed on resID and resType, naming percent, state and
							// downloadSize as the columns to refresh.
							dao.insertOrUpdate(info, new String[] { "percent",
									"state", "downloadSize" },
									"resID=? and resType=?",
									new String[] { String.valueOf(info.resID),
											String.valueOf(info.resType) });
							showDownloadInfo(info);
							// Only a row that became STATE_START begins a transfer; a waiting row
							// is picked up later by downloadNext.
							if(info!=null && info.state == STATE_START){
								Intent i = new Intent("crbtcool.changeDownloadState");
								i.putExtra("downloadInfo", downloadInfo);
								if (activity != null) {
									activity.sendBroadcast(i);
								}
								download(activity, info);
							}
							// The toast shows whether the row started or is waiting, and never for
							// internal restarts, which pass false.
							if (showToast) {
								Toast.makeText(activity, "歌曲已加入下载队列，请至我的下载中查看",
										Toast.LENGTH_SHORT).show();
							}
						}
					});

		}
	};

	private static final Handler showDownloadInfoHandler = new Handler(
			Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			View itemView = (View) msg.obj;
			DownloadInfo info = msg.getData().getParcelable("info");
			String vtag = itemView.getTag(R.layout.download_item) instanceof String ? itemView
					.getTag(R.layout.download_item).toString() : "";
			if (vtag.equals(info.resID + "_" + info.resType)) {
				DownloadInfo entry = getCacheItemKey(info.resID, info.resType);
				View vv = getCacheItemVaule(info.resID, info.resType);
				String etag = vv != null
						&& vv.getTag(R.string.downimage) instanceof String ? vv.getTag(
						R.string.downimage).toString() : "";
				// 防止将旧的信息显示到新的视图上来
				if (entry == null
						|| vv == null
						|| vv != itemView
						|| !etag.equals(info.downloadSize + "_" + info.fileSize
								+ "_" + info.percent + "_" + info.state)) {
					ResManager resManager = ResManager
							.getInstance(itemView.getContext());
					ImageView v = (ImageView) itemView
							.getTag(R.id.imgState);
					TextView txtTittle = (TextView) itemView
							.getTag(R.id.txtMusicName);
					txtTittle.setTextColor(resManager
							.getColor(R.color.default_textcolor));
					ProgressBar pb = (ProgressBar) itemView
							.getTag(R.id.pbDownload);
					TextView txtArtist = (TextView) itemView
							.getTag(R.id.txtArtist);
					v.getDrawable().setLevel(info.state);
					txtTittle.setText(info.musicName);
					switch (info.state) {
					case LocalMusicDownload.STATE_START:
						pb.setVisibility(View.VISIBLE);
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pb
								.getLayoutParams();
						if (lp == null) {
							lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 5);
						}
						lp.height = PhoneUtil.getInstance(
								itemView.getContext())
								.dp2px(5);
						pb.setLayoutParams(lp);

						pb.setProgress(info.percent);
						txtArtist
								.setText(String
										.format("%.2fM / %.2fM，点击暂停",
												info.downloadSize * 1.0F
														/ 1024 / 1024,
												info.fileSize * 1.0F / 1024
														/ 1024));
						txtArtist.setTextColor(resManager
								.getColor(R.color.download_start_pause));
						break;
					case LocalMusicDownload.STATE_END:
						pb.setVisibility(View.GONE);
						txtArtist.setText(info.artist);
						txtArtist.setTextColor(resManager
								.getColor(R.color.download_end));
						break;
					case LocalMusicDownload.STATE_DEL:
						pb.setVisibility(View.GONE);
						txtArtist.setText("下载失败，点击重新下载");
						txtArtist.setTextColor(resManager
								.getColor(R.color.download_error));
						break;
					case LocalMusicDownload.STATE_PAUSE:
						pb.setVisibility(View.GONE);
						txtArtist.setText("点击继续下载");
						txtArtist.setTextColor(resManager
								.getColor(R.color.download_start_pause));
						break;
					case LocalMusicDownload.STATE_WAIT:
						pb.setVisibility(View.GONE);
						txtArtist.setText("等待下载");
						txtArtist.setTextColor(resManager
								.getColor(R.color.download_end));
						break;
					default:
						break;
					}
					// 设置标记，防止重复刷新
					itemView.setTag(
							R.string.downimage,
							info.downloadSize + "_" + info.fileSize + "_"
									+ info.percent + "_" + info.state);
					cacheView(info, itemView);
					// 不在下载中或等待中时，验证是否需要下载下一首
					if (!Arrays.asList(STATE_WAIT, STATE_START).contains(
							info.state)) {
						downloadNext(activity);
					}
				}
				showPlayingState(itemView, info);
				itemView.invalidate();
			}
		}
	};
	/**
	 * Maps DownloadInfo keys to list row views. Keys are separate objects for each update, so
	 * lookups scan the keys by resID and resType instead of using the map directly.
	 */
	private static final ReferenceCache<DownloadInfo, View> viewCache = new ReferenceCache<DownloadInfo, View>();
	/**
	 * Background thread whose Looper runs startDownload's progress callbacks; created on demand
	 * and quit once a transfer reports any state other than STATE_START.
	 */
	private static HandlerThread handlerThread = null;
	/** 下载状态判定是否注册广播，初始化为没有注册 */ 
	private static boolean isDownloadStatuRegisted = false;
	/**
	 * Removes every key for the same resID and resType before caching, so the cache holds at most
	 * one view per resource, always tied to the newest info object.
	 */
	private static void cacheView(DownloadInfo info, View vv) {
		List<DownloadInfo> delkeys = new ArrayList<DownloadInfo>();
		for (DownloadInfo key : viewCache.keySet()) {
			if (key.resID == info.resID && key.resType == info.resType) {
				delkeys.add(key);
			}
		}
		for (DownloadInfo key : delkeys) {
			viewCache.removeReference(key);
		}
		viewCache.cacheReference(info, vv);
	}

	/**
	 * Public entry point; shows the queued toast and passes no callback.
	 */
	public static void downloadMusic(Activity activity, DownloadInfo info) {
		downloadMusic(activity, info, true);
	}

	/**
	 * handler receives an empty message 0 once the server lookup has an answer: after the purchase
	 * reply, when there is no URL, when the row is queued, or on error.
	 */
	public static void downloadMusic(Activity activity, DownloadInfo info,
			Handler handler) {
		downloadMusic(activity, info, true, handler);
	}

	private static void downloadMusic(Activity activity, DownloadInfo info,
			boolean showToast) {
		downloadMusic(activity, info, showToast, null);
	}

	/**
	 * Offline requests never reach mhandler: the row is saved as STATE_DEL and the callback
	 * handler gets no message.
	 */
	private static void downloadMusic(Activity activity, DownloadInfo info,
			boolean showToast, Handler handler) {
		if (NetworkUtil.isNetworkConnectivity(activity)) {
			// what 0, arg1 carries showToast as 1 or 0, and obj is the {activity, handler} pair
			// that mhandler unpacks.
			Message msg = mhandler.obtainMessage(0, showToast ? 1 : 0, 0,
					new Object[] { (activity), handler });
			Bundle b = new Bundle();
			b.putParcelable("info", info);
			msg.setData(b);
			mhandler.sendMessage(msg);
		} else {
			info.state = STATE_DEL;
			new DefaultDAO(activity).updateByPrimaryKey(info);
			Toast.makeText(activity, "网络连接错误，请检查网络设置", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Synchronized so two callbacks finishing together cannot both promote a row. It acts only
	 * when no row is in STATE_START: it cancels whatever transfer musicDownloadFlag still names,
	 * then starts the waiting row with the lowest id, so rows run in the order they were added.
	 */
	private static synchronized void downloadNext(Activity activity) {
		DefaultDAO dao = new DefaultDAO(activity);
		List<DownloadInfo> infoList = dao.queryToModel(DownloadInfo.class,
				true, "state=?", new String[] { String.valueOf(STATE_START) }, null);
		if (infoList == null || infoList.isEmpty()) {
			// 取消当前的下载
			if (!TextUtils.isEmpty(musicDownloadFlag)) {
				DownloadFileUtil.cancelDownload(musicDownloadFlag);
			}
			List<DownloadInfo> list = dao.queryToModel(DownloadInfo.class,
					true, "state=?",
					new String[] { String.valueOf(STATE_WAIT) }, "id asc");
			if (list != null && list.size() > 0) {
				DownloadInfo info = list.get(0);
				// Set in memory only; saveDownloadInfoAndStart recomputes and stores the state,
				// and with no row in STATE_START it keeps START.
				info.state = STATE_START;
				downloadMusic(activity, info, false);
			}
		}
	}

	/**
	 * Returns the first cached key whose resID and resType match, or null; cacheView keeps at most
	 * one such key.
	 */
	private static DownloadInfo getCacheItemKey(long resId, int resType) {
		Iterator<DownloadInfo> it = viewCache.keySet().iterator();
		while (it.hasNext()) {
			DownloadInfo item = it.next();
			if (item.resID == resId && item.resType == resType) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Same scan as getCacheItemKey but returns the cached view, which may be null if the reference
	 * has been released.
	 */
	private static View getCacheItemVaule(long resId, int resType) {
		for (DownloadInfo item : viewCache.keySet()) {
			if (item.resID == resId && item.resType == resType) {
				return viewCache.getReference(item);
			}
		}
		return null;
	}

	/**
	 * Builds the base path with no extension, which callers extend to .dat, .mp3 or .lrc or use as
	 * the picture folder. "sdcard" in the resource string is replaced with the external storage
	 * root, and other rows with the same artist and title but a different resID add a count: two
	 * such rows give ".../Song-Singer(2)".
	 */
	private static String getMusicDownloadPath(Context context,
			final DownloadInfo downloadInfo) {
		String downloadPath = ResManager.getInstance(context).getString(
				R.string.music_download_path);
		downloadPath = downloadPath.replaceAll("sdcard", Environment
				.getExternalStorageDirectory().getPath());
		DefaultDAO dao = new DefaultDAO(context);
		List<DownloadInfo> filelist = dao.queryToModel(DownloadInfo.class,
				true, "artist=? and musicName=? and resID<>?", new String[] {
						downloadInfo.artist, downloadInfo.musicName,
						"" + downloadInfo.resID }, "id asc");
		String musicDownloadPath = null;
		if (filelist != null && filelist.size() > 0) {
			// 用序号防止重名
			musicDownloadPath = downloadPath + "/" + toFileName(downloadInfo.musicName)
					+ "-" + toFileName(downloadInfo.artist) + "(" + filelist.size() + ")";
		} else {
			musicDownloadPath = downloadPath + "/" + toFileName(downloadInfo.musicName)
					+ "-" + toFileName(downloadInfo.artist);
		}
		return musicDownloadPath;
	}

	/**
	 * String.valueOf turns a null name into "null", and both slash kinds become underscores so the
	 * name stays one path segment: "AC/DC" becomes "AC_DC".
	 */
	private static String toFileName(String name) {
		return String.valueOf(name).replace('/', '_').replace('\\', '_');
	}

	/**
	 * 是否当前有音乐正在下载
	 */
	private boolean hasMusicStartDownload() {
		// Reads the database, not the adapter, so it also sees rows started by the static
		// callbacks.
		DefaultDAO dao = new DefaultDAO(getSherlockActivity());
		List<DownloadInfo> infoList = dao.queryToModel(DownloadInfo.class,
				true, "state=?", new String[] { String.valueOf(STATE_START) }, null);
		System.out.println("===>>>hasMusicStartDownload-infoList:" + infoList);
		return infoList != null && !infoList.isEmpty();
	}

	/**
	 * setHasOptionsMenu is what routes the home button to onOptionsItemSelected.
	 */
	private void initActionbar() {
		ActionBar actionbar = getSherlockActivity().getSupportActionBar();
		AppUtils.initActionBar(actionbar);
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setTitle("我的下载");
		actionbar.show();
		setHasOptionsMenu(true);
	}

	/**
	 * Reloads every row ordered by id on each onResume and after a delete. An empty result shows
	 * the hint image; the adapter is created only on the first non-empty load and refreshed
	 * through setData after that.
	 */
	private void initListView(View parentView) {
		if (playlist == null) {
			playlist = (ListView) parentView.findViewById(R.id.playlist);
		}
		if (hintText == null) {
			hintText = (HintImageView) parentView.findViewById(R.id.hintText);
		}
		DefaultDAO dao = new DefaultDAO(getSherlockActivity());
		List<DownloadInfo> infoList = dao.queryToModel(DownloadInfo.class,
				false, null, null, "id asc");
		// An existing adapter is handed the empty or null list so it stops drawing rows that were
		// deleted.
		if (infoList == null || infoList.size() == 0) {
			hintText.setVisibility(View.VISIBLE);
			playlist.setVisibility(View.GONE);
			if (mAdapter != null) {
				mAdapter.setData(infoList);
			}
		} else {
			hintText.setVisibility(View.GONE);
			playlist.setVisibility(View.VISIBLE);
			if (mAdapter == null) {
				mAdapter = new MyAdapter(infoList);
				playlist.setAdapter(mAdapter);
			} else {
				mAdapter.setData(infoList);
			}
		}
		// Row taps go through the same delayed message as the menu button: a pending message 0 is
		// removed and a new one is posted after 250 ms, so rapid taps collapse into the last one.
		// arg1 is the tapped view's id and arg2 its position.
		playlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				if (mAdapter != null) {
					mAdapter.mHandler.removeMessages(0);
					Message msg = mAdapter.mHandler.obtainMessage(0,
							view.getId(), position, view);
					Bundle b = new Bundle();
					b.putParcelable("info",
							(DownloadInfo) mAdapter.getItem(position));
					msg.setData(b);
					mAdapter.mHandler.sendMessageDelayed(msg, 250);
				}
			}
		});
	}

	/**
	 * 是否当前播放的为此正在播放界面中的音乐
	 * 
	 * @param item
	 * @return
	 */
	private static boolean isPlaying(DownloadInfo item) {
		// Only finished rows can be playing; such a row matches when the current PlayModel is
		// local, musicType 1 as playMuic sets it, and its musicUrl equals the row's savePath.
		if (item.state == STATE_END) {
			PlayModel model = ImusicApplication.getInstence().getPlayModel();
			if (model != null && model.musicType == 1) {
				return (item.savePath != null && item.savePath
						.equals(model.musicUrl));
			}
		}
		return false;
	}

	private static boolean isShow() {
		if (!isStart) {
			return false;
		}
		MainPlayer mainPlayer = ImusicApplication.getInstence()
				.getMainPlayer();
		return mainPlayer == null || !mainPlayer.slidingDrawerIsOpen();
	}

	/**
	 * The equalizer icon stays visible while playback is started, completed or paused.
	 */
	private static boolean isShowPlayingAnimation() {
		Status status = MusicPlayerServiceManager.getPlayerStatus();
		return Arrays.asList(Status.started, Status.playbackCompleted,
				Status.paused).contains(status);
	}

	/**
	 * Unlike the check above, paused is left out, so the animation runs only while started or
	 * completed.
	 */
	private static boolean isStartPlayingAnimation() {
		Status status = MusicPlayerServiceManager.getPlayerStatus();
		return Arrays.asList(Status.started, Status.playbackCompleted)
				.contains(status);
	}

	/**
	 * Both extras must be present; a missing resId or resType is read as -1 and the broadcast is
	 * ignored.
	 */
	private final BroadcastReceiver playStatusChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			long musicId = intent.getLongExtra("resId", -1);
			int musicType = intent.getIntExtra("resType", -1);
			if (musicId != -1 && musicType != -1)
				refreshListView(musicId, musicType);
		}
	};
	private final ImusicApplication.PlayModelChangeListener playModelChangeListener = new ImusicApplication.PlayModelChangeListener() {

		public void playModelChange(PlayModel playModel) {
			if (playModel != null) {
				refreshListView(playModel.resID, playModel.type);
			}
		}
	};

	/**
	 * Redraws the whole list; getView works out each row's playing state from isPlaying, so the
	 * ids are not needed here.
	 */
	private void refreshListView(long musicId, int musicType) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * True between onStart and onStop, and also set false in onDestroyView.
	 */
	private static boolean isStart;

	/**
	 * Registers the two receivers and the play model listener that onDestroyView removes. Setting
	 * isDownloadStatuRegisted tells the static callbacks that statueReceiver now moves the queue
	 * on.
	 */
	public View createView() {
		activity = getSherlockActivity();
		contentView = SkinManager.getInstance().layoutInflate(
				getSherlockActivity(), R.layout.playlist);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		initActionbar();
		playlist = (ListView) contentView.findViewById(R.id.playlist);
		hintText = (HintImageView) contentView.findViewById(R.id.hintText);
		ImusicApplication.getInstence().playModelChangeListenerList
				.add(playModelChangeListener);
		getSherlockActivity().registerReceiver(playStatusChangeReceiver,
				new IntentFilter("com.zenteza.brctcool.play.statechanged"));
		getActivity().registerReceiver(statueReceiver,
				new IntentFilter("crbtcool.changeDownloadState")); // 当下载状态改变时，更新
		// From here on a STATE_DEL or STATE_END broadcast, not the static handler, triggers
		// downloadNext.
		isDownloadStatuRegisted = true;
		return contentView;
	}

	/**
	 * Undoes createView. Clearing isDownloadStatuRegisted makes the static callbacks call
	 * downloadNext themselves again, and the view cache is emptied so no detached row view stays
	 * reachable from a static field.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		mAdapter = null;
		ImusicApplication.getInstence().playModelChangeListenerList
				.remove(playModelChangeListener);
		getSherlockActivity().unregisterReceiver(playStatusChangeReceiver);
		if (statueReceiver != null) {
			getSherlockActivity().unregisterReceiver(statueReceiver);
			isDownloadStatuRegisted = false;
		}
		isStart = false;
		viewCache.clearAll();
	}

	/**
	 * Home closes the hosting activity; other items go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			getSherlockActivity().finish();
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	/**
	 * Reloads from the database on every resume, because downloads change rows while the fragment
	 * is hidden.
	 */
	public void onResume() {
		super.onResume();
		initListView(contentView);
	}

	public void onStart() {
		super.onStart();
		isStart = true;
	}

	public void onStop() {
		super.onStop();
		isStart = false;
	}

	/**
	 * Binds the DownloadInfo rows to list items and handles taps. Taps are posted to mHandler,
	 * which rereads the row from the database before acting, so the action matches the state saved
	 * by the download callbacks.
	 */
	private class MyAdapter extends BaseAdapter {
		/**
		 * what 1 only redraws; what 0 is a delayed tap from a row or its menu button.
		 */
		private final static int REFRESH_DOWNLOAD_DATA = 1;
		/**
		 * Created without a Looper, so it runs on the thread that builds the adapter, which is the
		 * initListView path.
		 */
		private final Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				View itemView = (View) msg.obj;
				DownloadInfo clickInfo = msg.getData().getParcelable("info");
				if (msg.what == REFRESH_DOWNLOAD_DATA) {
					notifyDataSetChanged();
					return;
				}
				// 以数据库中的最新状态为准
				DefaultDAO dao = new DefaultDAO(getSherlockActivity());
				List<DownloadInfo> infoList = dao.queryToModel(
						DownloadInfo.class, true,
						"resID=? and resType=?",
						new String[] { String.valueOf(clickInfo.resID),
								String.valueOf(clickInfo.resType) }, null);
				DownloadInfo info;
				if (infoList != null && !infoList.isEmpty()) {
					info = infoList.get(0);
					// The row at position arg2 is swapped for the fresh database copy so later
					// redraws show the saved state.
					data.remove(msg.arg2);
					data.add(msg.arg2, info);
				} else {
					info = clickInfo;
				}
				ResManager resManager = ResManager
						.getInstance(getSherlockActivity());
				switch (msg.arg1) {
				case R.id.imgMenu:
					// 防止短时间内重复弹出菜单
					if (System.currentTimeMillis() - lastClickItemTime < 1000) {
						return;
					}
					List<String> menuList;
					// The menu entries depend on the state, and the index of the chosen entry is
					// interpreted by MenuClickListener.click's switch.
					switch (info.state) {
					case STATE_START:
						menuList = Arrays.asList(resManager
								.getStringArray(R.array.download_sart));
						break;
					case STATE_END:
						menuList = Arrays.asList(resManager
								.getStringArray(R.array.download_end));
						break;
					default:
						menuList = Arrays.asList(resManager
								.getStringArray(R.array.download_pause));
						break;
					}
					currentDialogFlag = DialogManager.showListDialog(
							getSherlockActivity(), clickInfo.musicName, null,
							menuList, new MenuClickListener(itemView, info),
							null, null, null, null, null);
					lastClickItemTime = System.currentTimeMillis();
					break;
				default:
					// A plain tap toggles the row: running or waiting becomes paused, finished
					// plays, and failed or paused is queued as waiting when another row is
					// running, otherwise started at once.
					switch (info.state) {
					case STATE_START:
						// The running transfer is cancelled before the row is saved as paused; the
						// saved downloadSize is later used to resume.
						if (hasMusicStartDownload()
								&& !TextUtils.isEmpty(musicDownloadFlag)) {
							DownloadFileUtil.cancelDownload(musicDownloadFlag);
						}
						info.state = STATE_PAUSE;
						dao.updateByPrimaryKey(info);
						break;
					case STATE_END:
						playMuic(info);
						break;
					case STATE_WAIT:
						info.state = STATE_PAUSE;
						dao.updateByPrimaryKey(info);
						break;
					default:
						if (hasMusicStartDownload()) {
							info.state = STATE_WAIT;
							dao.updateByPrimaryKey(info);
						} else {
							info.state = STATE_START;
							downloadMusic(getSherlockActivity(), info, false);
						}
						break;
					}
					break;
				}
				notifyDataSetChanged();
			}
		};
		private final boolean isAlwaysCreateNewItemView = true;
		private Map<DownloadInfo, ViewHolder> viewMap = new HashMap<DownloadInfo, ViewHolder>();

		/**
		 * Rows in table order; may be null after setData, which getCount treats as zero rows.
		 */
		private List<DownloadInfo> data;

		/**
		 * With isDelSource false a finished row is only removed from the list and its song stays
		 * on disk; any other case deletes the song file, the .lrc file and the picture folder.
		 * isDelSource also removes the Ring, MusicInfo and playlist entries that point at
		 * savePath.
		 */
		private void delItem(final Context context,
				final DownloadInfo downloadInfo, boolean isDelSource) {
			if (downloadInfo.state != STATE_END || isDelSource) {
				if (!TextUtils.isEmpty(downloadInfo.savePath)) {
					File file = new File(downloadInfo.savePath); // 删除歌曲文件
					if (file.exists() && file.isFile()) {
						file.delete();
					}
				}
				File lrcFile = new File(getMusicDownloadPath(context,
						downloadInfo) + ".lrc");
				if (lrcFile.exists() && lrcFile.isFile()) {
					lrcFile.delete();
				}
				// 删除图片文件夹
				File downloadPath = new File(getMusicDownloadPath(context,
						downloadInfo));
				DefaultDAO dao = new DefaultDAO(context);
				if (isDelSource) {
					dao.delete(Ring.class, "path=?",
							new String[] { downloadInfo.savePath });
					dao.delete(MusicInfo.class, "path=?",
							new String[] { downloadInfo.savePath });
					MusicInfoManager.removeAllMusicListByPath(context,
							downloadInfo.savePath);
				}
				FileUtil.removeDir(downloadPath);
			}
			// A row in STATE_START owns the transfer named by musicDownloadFlag, so that transfer
			// is cancelled before the row is deleted.
			if (downloadInfo.state == STATE_START) {
				DownloadFileUtil.cancelDownload(musicDownloadFlag);
			}
			new DefaultDAO(context).deleteByPrimaryKey(downloadInfo);
			// Stops playback if the deleted file is the one playing; the try also absorbs the
			// NullPointerException raised when savePath is null.
			try {
				PlayModel playModel = ImusicApplication.getInstence()
						.getPlayModel();
				if (playModel != null
						&& playModel.musicType == 1
						&& downloadInfo.savePath.equals(playModel.musicUrl)) {
					ImusicApplication.getInstence().stopPlayMusic(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reloads the list so the removed row disappears at once.
			initListView(contentView);
		}

		/**
		 * Returns whether savePath exists. When it does not, it offers a choice: download again
		 * from zero, with downloadMusic choosing START or WAIT, or remove the row while keeping
		 * files. op is placed in the message, and callers skip their action on false.
		 */
		private boolean fileExists(final DownloadInfo info, String op) {
			final boolean exists = FileUtil.fileExists(info.savePath);
			if (!exists) {
				DialogManager.showAlertDialog(getSherlockActivity(),info.musicName, String.format("该歌曲已删除，无法%s，是否重新下载？", op),
						"重新下载", new DialogManager.IClickListener() {

							public boolean click(Dialog dialog, View v) {
								info.downloadSize = 0;
								info.percent = 0;
								info.state = LocalMusicDownload.STATE_WAIT;
								DefaultDAO dao = new DefaultDAO(
										getSherlockActivity());
								dao.insertOrUpdate(info, new String[] {
										"percent", "state", "downloadSize" },
										"id=?",
										new String[] { String
												.valueOf(info.id) });
								LocalMusicDownload.downloadMusic(
										getSherlockActivity(), info,false);
								return true;
							}
						}, "删除下载", new DialogManager.IClickListener() {
							public boolean click(Dialog dialog, View v) {
								delItem(getSherlockActivity(), info, false);
								return true;
							}
						});
			}
			return exists;
		}

		/**
		 * musicType 1 marks a local file, which is what isPlaying and delItem compare against.
		 */
		private void playMuic(DownloadInfo downloadInfo) {
			if (downloadInfo != null && fileExists(downloadInfo, "播放歌曲")) {
				PlayModel playModel = new PlayModel();
				playModel.musicName = downloadInfo.musicName;
				playModel.songerName = downloadInfo.artist;
				playModel.resID = downloadInfo.resID;
				playModel.type = downloadInfo.resType;
				playModel.musicUrl = downloadInfo.savePath;
				playModel.musicType = 1;
				playModel.isPlaying = true;
				ImusicApplication.getInstence().getMainPlayer()
						.playMusic(playModel);
			}
		}

		private MyAdapter(List<DownloadInfo> data) {
			this.data = data;
		}

		public int getCount() {
			return data == null ? 0 : data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		/**
		 * Positions double as ids; rows have no stable id here.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the ViewHolder kept in the view's tag. The state image's drawable level is set to
		 * the state number (0 to 4), and the progress bar is shown only in STATE_START.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final DownloadInfo item = (DownloadInfo) getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = SkinManager.getInstance().layoutInflate(
						getSherlockActivity(), R.layout.download_item);
				holder = new ViewHolder();
				holder.txtMusicName = (TextView) convertView
						.findViewById(R.id.txtMusicName);
				holder.txtArtist = (TextView) convertView
						.findViewById(R.id.txtArtist);
				holder.pbDownload = (ProgressBar) convertView
						.findViewById(R.id.pbDownload);
				holder.imgMenu = (ImageView) convertView
						.findViewById(R.id.imgMenu);
				holder.imgAnimation = (ImageView) convertView
						.findViewById(R.id.imgAnimation);
				holder.imgState = (ImageView) convertView
						.findViewById(R.id.imgState);
				holder.separator = convertView.findViewById(R.id.separator);
				SkinManager.getInstance().setStyle(convertView, "LIST_ITEM");
				SkinManager.getInstance().setStyle(holder.separator,
						"LIST_ITEM_SEPARATOR");
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final View itemView = convertView;
			// Built again on every bind so the captured position and itemView match the current
			// row.
			View.OnClickListener listener = new View.OnClickListener() {

				public void onClick(View v) {
					mHandler.removeMessages(0);
					Message msg = mHandler.obtainMessage(0, v.getId(),
							position, itemView);
					Bundle b = new Bundle();
					b.putParcelable("info", (DownloadInfo) getItem(position));
					msg.setData(b);
					mHandler.sendMessageDelayed(msg, 250);
				}
			};
			holder.imgMenu.setOnClickListener(listener);
			ResManager resManager = ResManager
					.getInstance(getSherlockActivity());
			holder.imgState.setImageDrawable(resManager
					.getDrawable(R.drawable.download));
			holder.txtMusicName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					resManager.getDimension(R.dimen.textsize_big));
			holder.txtArtist.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					resManager.getDimension(R.dimen.textsize_small));
			holder.imgMenu.setImageDrawable(resManager
					.getDrawable(R.drawable.playlist_item_menu));
			holder.txtMusicName.setText(item.musicName);
			holder.imgState.getDrawable().setLevel(item.state);
			if (item.state == LocalMusicDownload.STATE_START) {
				if (holder.pbDownload.getVisibility() != ProgressBar.VISIBLE) {
					holder.pbDownload.setVisibility(ProgressBar.VISIBLE);
				}
			} else {
				if (holder.pbDownload.getVisibility() != ProgressBar.GONE) {
					holder.pbDownload.setVisibility(ProgressBar.GONE);
				}
			}
			SkinManager.getInstance().setStyle(holder.txtMusicName,"LIST_ITEM_TITLE_1");
			SkinManager.getInstance().setStyle(holder.txtArtist,"LIST_ITEM_DESC_1");
			refreshPlayingState(holder, LocalMusicDownload.isPlaying(item));
			switch (item.state) {
			case LocalMusicDownload.STATE_START:
				holder.pbDownload.setProgress(item.percent);
				// Sizes are shown in megabytes: downloadSize 3145728 and fileSize 5242880 give
				// 3.00 and 5.00 in the download_percent format.
				holder.txtArtist.setText(String.format(
						getStrings(R.string.download_percent),
						(item.downloadSize * 1.0f) / 1024 / 1024,
						(item.fileSize * 1.0f) / 1024 / 1024));
				holder.txtArtist.setTextColor(resManager
						.getColor(R.color.download_start_pause));
				break;
			case LocalMusicDownload.STATE_END:
				holder.txtArtist.setText(item.artist);
				break;
			case LocalMusicDownload.STATE_DEL:
				holder.txtArtist
						.setText(getStrings(R.string.download_fail_try_again));
				holder.txtArtist.setTextColor(resManager
						.getColor(R.color.download_error));
				break;
			case LocalMusicDownload.STATE_PAUSE:
				holder.txtArtist
						.setText(getStrings(R.string.click_go_on_download));
				holder.txtArtist.setTextColor(resManager
						.getColor(R.color.download_start_pause));
				break;
			case LocalMusicDownload.STATE_WAIT:
				holder.txtArtist.setText(getStrings(R.string.wait_download));
				holder.txtArtist.setTextColor(resManager
						.getColor(R.color.download_end));
				break;
			default:
				break;
			}
			convertView.setFocusable(false);
			return convertView;
		}

		/**
		 * Copies progress fields into the first row with the same resID, with resType not
		 * compared, then posts a what-1 message so the redraw happens on mHandler's thread.
		 * statueReceiver calls this for each download broadcast.
		 */
		public void reFreshItem(DownloadInfo downloadInfo) {
			if (null == downloadInfo || data == null || data.size() <= 0) {
				return;
			}
			for (DownloadInfo localInfo : data) {
				if (localInfo.resID == downloadInfo.resID) {
					localInfo.downloadSize = downloadInfo.downloadSize;
					localInfo.fileSize = downloadInfo.fileSize;
					localInfo.percent = downloadInfo.percent;
					localInfo.state = downloadInfo.state;
					break;
				}
			}
			mHandler.sendEmptyMessage(REFRESH_DOWNLOAD_DATA);
		}

		/**
		 * Playing rows get selected text and the equalizer icon. The icon's animation starts after
		 * a 1000 ms delay, and the title's maximum width is the screen width minus 125 dp instead
		 * of 85 dp, which leaves room for the icon.
		 */
		void refreshPlayingState(ViewHolder holder, boolean isPlaying) {
			holder.txtMusicName.setSelected(isPlaying);
			holder.txtArtist.setSelected(isPlaying);
			final AnimationDrawable drawable = (AnimationDrawable) holder.imgAnimation
					.getDrawable();
			if (isPlaying) {
				if (isShowPlayingAnimation()) {
					holder.imgAnimation.setVisibility(View.VISIBLE);
				} else {
					holder.imgAnimation.setVisibility(View.INVISIBLE);
				}
				if (isStartPlayingAnimation()) {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							drawable.start();
						}
					}, 1000);
				} else {
					if (drawable.isRunning()) {
						drawable.stop();
					}
				}
				// If dip2px gives 375 px for 125 dp on a 1080-pixel-wide screen, the title is
				// limited to 705 px.
				holder.txtMusicName
						.setMaxWidth(DeviceUtil
								.getScreenResolution(getActivity())[0]
								- ViewUtil.dip2px(getActivity(), 125));
			} else {
				holder.imgAnimation.setVisibility(View.INVISIBLE);
				if (drawable.isRunning()) {
					drawable.stop();
				}
				holder.txtMusicName
						.setMaxWidth(DeviceUtil
								.getScreenResolution(getActivity())[0]
								- ViewUtil.dip2px(getActivity(), 85));
			}
		}

		/**
		 * Invalidated rather than merely changed, so the list rebuilds every row from the new
		 * list.
		 */
		public void setData(List<DownloadInfo> data) {
			this.data = data;
			notifyDataSetInvalidated();
		}

		class ViewHolder {
			TextView txtMusicName, txtArtist;
			ProgressBar pbDownload;
			ImageView imgAnimation, imgMenu, imgState;
			View separator;
		}

		/**
		 * Handles the chosen menu entry by its index. The state is refreshed from the database
		 * first, and a local PlayModel is built for the ring and share actions.
		 */
		private class MenuClickListener implements DialogManager.IListItemClickListener {
			private final DownloadInfo info;
			private final View itemView;

			private MenuClickListener(View itemView, DownloadInfo info) {
				this.info = info;
				this.itemView = itemView;
			}

			public boolean click(View view, int position, Object object,
					int index) {
				DefaultDAO dao = new DefaultDAO(getSherlockActivity());
				List<DownloadInfo> infoList = dao.queryToModel(
						DownloadInfo.class, true,
						"resID=? and resType=?",
						new String[] { String.valueOf(info.resID),
								String.valueOf(info.resType) }, null);
				if (infoList != null && !infoList.isEmpty()) {
					// Only the state is taken from the database; the other fields stay as they
					// were when the menu opened.
					info.state = infoList.get(0).state;
				}
				PlayModel playModel = new PlayModel();
				playModel.musicName = info.musicName;
				playModel.songerName = info.artist;
				playModel.resID = info.resID;
				playModel.type = info.resType;
				playModel.musicUrl = info.savePath;
				playModel.musicType = 1;
				playModel.isPlaying = true;
				final SherlockFragmentActivity fragmentActivity = getSherlockActivity();
				switch (index) {
				case 0: // 播放
					if (info.state == STATE_END) {
						playMuic(info);
					}
					break;
				case 1: // 设置为振铃
					// fileExists runs first so a missing file offers a new download instead of
					// setting a ring that is not there.
					if (fileExists(info, "设为振铃")) {
						if (info.state == STATE_END) {
							ServiceManager.getInstance().setDefaultRing(
									fragmentActivity, playModel, null);
						}
					}
					break;
				case 2: // 分享
					if (info.state == STATE_END) {
						AppUtil.share(fragmentActivity,
								AppUtils.getShareText(fragmentActivity,
										playModel));
					}
					break;
				case 3: // 从列表中删除
					// Removes the row only; isDelSource false keeps a finished song's file.
					DialogManager.showAlertDialog(fragmentActivity, "提示",
							"是否从列表中删除当前歌曲信息？", "确定", new DialogManager.IClickListener() {
								public boolean click(Dialog dialog, View v) {
									delItem(fragmentActivity, info, false);
									Toast.makeText(fragmentActivity,
											"从列表删除歌曲成功", Toast.LENGTH_SHORT)
											.show();
									return true;
								}
							}, "取消", null);
					break;
				case 4: // 添加到我的歌单
					if (fileExists(info, "添加到歌单")) {
						if (info.state == STATE_END) {
							// Matches the MusicInfo row startDownload writes on completion
							// (isOnline false, fromIMusic true); without it the song cannot be
							// added.
							List<MusicInfo> list = new DefaultDAO(
									fragmentActivity)
									.queryToModel(
											MusicInfo.class,
											true,
											"resID=? and type=? and isOnline=0 and fromIMusic<>0",
											new String[] {
													String.valueOf(info.resID),
													String.valueOf(info.resType) },
											null);
							if (list == null || list.size() == 0) {
								Toast.makeText(fragmentActivity,
										"歌曲不存在，无法添加到我的歌单",
										Toast.LENGTH_SHORT).show();
								return true;
							}
							ServiceManager.getInstance().addMusicToPlaylist(
									fragmentActivity, list, null);
						}
					}
					break;
				case 5: // 删除此歌曲
					// isDelSource true deletes the song file and every local record pointing at
					// it.
					DialogManager.showAlertDialog(fragmentActivity, "提示",
							"确定删除当前歌曲？", "确定", new DialogManager.IClickListener() {
								public boolean click(Dialog dialog, View v) {
									delItem(fragmentActivity, info, true);
									Toast.makeText(fragmentActivity, "歌曲删除成功",
											Toast.LENGTH_SHORT).show();
									return true;
								}
							}, "取消", null);
					break;
				case 6://暂停
					// Only running or waiting rows can be paused; the transfer is cancelled only
					// when some row is actually in STATE_START.
					if(info.state == LocalMusicDownload.STATE_START
					|| info.state == LocalMusicDownload.STATE_WAIT){
						//判断当前是否有下载中的
						if(hasMusicStartDownload() && !TextUtils.isEmpty(musicDownloadFlag)){
							DownloadFileUtil.cancelDownload(musicDownloadFlag);
						}
						info.state = LocalMusicDownload.STATE_PAUSE;
						dao.updateByPrimaryKey(info);
						showDownloadInfo(itemView, info);
					}
					break;
				case 7:  //下载
					// Paused, waiting or failed rows restart, as a running download when none is
					// running and as waiting otherwise.
					if(info.state == LocalMusicDownload.STATE_PAUSE
					|| info.state == LocalMusicDownload.STATE_WAIT
					|| info.state == LocalMusicDownload.STATE_DEL){
						//判断当前是否有下载中的
						if(hasMusicStartDownload()){
							info.state = LocalMusicDownload.STATE_WAIT;
							dao.updateByPrimaryKey(info);
						}else{
							info.state = LocalMusicDownload.STATE_START;
							downloadMusic(fragmentActivity, info, false);
						}
						showDownloadInfo(itemView, info);
					}
					break;
				default:
					break;
				}
				return true;
			}
		}
	}

	/**
	 * When downloadUrl is empty the song is looked up again. A priced song is bought and this
	 * method calls itself with the bought URL, which then takes the direct branch; a free one
	 * saves its lyric and pictures, gets a .dat path next to the final .mp3 name, and is stored
	 * before the transfer starts.
	 */
	private static void download(final Activity activity,
			final DownloadInfo downloadInfo) {
		if (TextUtils.isEmpty(downloadInfo.downloadUrl)) {
			NetworkManager.getInstance().cmdGetRing(activity,
					downloadInfo.resID, downloadInfo.resType,
					new QuietHandler(activity) {
						@Override
						protected void networkEnd(Object obj) {
							if (obj instanceof CmdGetRing) {
								CmdGetRing cmdGetRing = (CmdGetRing) obj;
								if (cmdGetRing.response.flag.priceFlag == 1) {
									ServiceManager.getInstance().purchaseRes(
											activity, downloadInfo.resID,
											downloadInfo.resType, true,
											new Handler() {
												public void handleMessage(
														Message msg) {
													if (msg.what == 1
															&& msg.obj != null) {
														downloadInfo.downloadUrl = msg.obj
																.toString();
														download(activity,
																downloadInfo);
													}
												}
											});
								} else if (TextUtils
										.isEmpty(cmdGetRing.response.fullDownloadUrl)) {
									// No row state changes here; the row stays as
									// saveDownloadInfoAndStart left it.
									Toast.makeText(activity, "当前歌曲不支持下载",
											Toast.LENGTH_SHORT).show();
								} else {
									// 保存歌词文件
									new LyricSaveThread(activity, downloadInfo,
											cmdGetRing).start();
									// 下载图片文件
									new PicDownloadThread(activity,
											downloadInfo, cmdGetRing).start();
									// The .dat suffix marks an unfinished file; startDownload
									// renames it to .mp3 on completion.
									downloadInfo.savePath = getMusicDownloadPath(
											activity, downloadInfo) + ".dat";
									downloadInfo.downloadUrl = cmdGetRing.response.fullDownloadUrl;
									DefaultDAO dao = new DefaultDAO(activity);
									dao.updateByPrimaryKey(downloadInfo);
									startDownload(activity, downloadInfo);
								}
							}
						}

						@Override
						public void onError(Object obj) {
							// Only a CmdGetRing error marks the row failed and broadcasts it,
							// which lets the receiver move the queue on; the superclass handler
							// then runs as well.
							if (obj instanceof CmdGetRing) {
								CmdGetRing cmdGetRing = (CmdGetRing) obj;
								AppUtils.showToast(activity,
										cmdGetRing.response.resInfo);
								downloadInfo.state = STATE_DEL;
								new DefaultDAO(activity)
										.updateByPrimaryKey(downloadInfo);
								Intent i = new Intent(
										"crbtcool.changeDownloadState");
								i.putExtra("downloadInfo", downloadInfo);
								activity.sendBroadcast(i);
							}
							super.onError(obj);
						}
					});
		} else {
			// A known URL with no save path gets a .mp3 name at the storage root instead of the
			// base path, so nothing is renamed on completion.
			if (TextUtils.isEmpty(downloadInfo.savePath)) {
				downloadInfo.savePath = Environment.getExternalStorageDirectory().getPath() + "/" + toFileName(downloadInfo.musicName) + "-" +  toFileName(downloadInfo.artist) + ".mp3";
			}
			startDownload(activity, downloadInfo);
		}
	}

	private static void showDownloadInfo(View itemView, DownloadInfo info) {
	}

	private static void showDownloadInfo(DownloadInfo info) {
	}

	private static void showPlayingState(View itemView, DownloadInfo info) {
	}

	/**
	 * Saves the song's pictures into a folder named after the base path, on its own thread so the
	 * download is not held up. A folder that already has files is left alone, and each picture is
	 * saved as the current time in milliseconds, an underscore and its index in the list.
	 */
	private static class PicDownloadThread extends Thread {
		private final Context context;
		private final DownloadInfo info;
		private final CmdGetRing getRing;

		private PicDownloadThread(Context context, DownloadInfo info,
				CmdGetRing getRing) {
			this.info = info;
			this.getRing = getRing;
			this.context = context;
		}

		public void run() {
			String savePath = getMusicDownloadPath(context, info);
			File dir = new File(savePath);
			// 图片目录已有文件时不再下载
			if (!(dir.exists() && dir.isDirectory() && dir.list().length > 0)
					&& getRing.response.pics != null) {
				for (PicInfo pic : getRing.response.pics) {
					if (!TextUtils.isEmpty(pic.picUrl)) {
						DownloadFileUtil.download(context, pic.picUrl, savePath +"/"+ System.currentTimeMillis() + "_" + getRing.response.pics.indexOf(pic), null);
					}
				}
			}
		}
	}

	/**
	 * An offline start records the row as failed. Otherwise the transfer resumes from the stored
	 * downloadSize and fileSize, and its callbacks run on handlerThread, off the thread that
	 * called.
	 */
	private static void startDownload(final Context context,
			DownloadInfo downloadInfo) {
		if (!NetworkUtil.isNetworkConnectivity(context)) {
			downloadInfo.state = STATE_DEL;
			DefaultDAO dao = new DefaultDAO(context);
			dao.insertOrUpdate(downloadInfo, new String[] { "state" },
					"resID=? and resType=?",
					new String[] { String.valueOf(downloadInfo.resID),
							String.valueOf(downloadInfo.resType) });
			showDownloadInfo(downloadInfo);
			return;
		}
		final DownloadInfo info = downloadInfo;
		// Starts the callback thread only when none is alive; the callback below quits it on any
		// final state.
		if (handlerThread == null) {
			handlerThread = new HandlerThread("local_download");
			handlerThread.start();
		}
		// The returned token replaces musicDownloadFlag, so earlier transfers' callbacks fail the
		// check below.
		musicDownloadFlag = DownloadFileUtil.download(context,
				info.downloadUrl, info.savePath, info.downloadSize,
				info.fileSize, new Handler(handlerThread.getLooper()) {

					public void handleMessage(Message msg) {
						Bundle data = msg.getData();
						String flag = data == null ? "" : data
								.getString("flag");
						String savepath = data == null ? "" : data
								.getString("savepath");
						String url = data == null ? "" : data
								.getString("url");
						// Drops messages from any other transfer: the flag, save path and URL must
						// all match this one.
						if (!flag.equals(musicDownloadFlag)
								|| !savepath.equals(info.savePath)
								|| !url.equals(info.downloadUrl)) {
							return;
						}
						int percent = info.percent;
						// Sizes never go backwards, and percent uses long arithmetic so large
						// files do not overflow: 1500000 of 6000000 bytes gives 25, and an unknown
						// fileSize of 0 gives 0.
						info.downloadSize = msg.arg1 >= info.downloadSize ? msg.arg1
								: info.downloadSize;
						info.fileSize = msg.arg2 >= info.fileSize ? msg.arg2
								: info.fileSize;
						info.percent = (int) (info.fileSize <= 0 ? 0
								: (info.downloadSize * 100L / info.fileSize));
						// msg.what carries the transfer's new state as one of the STATE constants.
						info.state = msg.what;
						// 应用已退出时按暂停状态保存
						if (ImusicApplication.getInstence().getHasExited()) {
							info.state = LocalMusicDownload.STATE_PAUSE;
						}
						DefaultDAO dao = new DefaultDAO(
								context);
						dao.updateByPrimaryKey(info);
						// 下载中时仅在进度增加时刷新，其他状态直接刷新
						if (info.state == LocalMusicDownload.STATE_START) {
							if (info.percent > percent || info.percent == 100) {
								showDownloadInfo(info);
							}
						} else {
							showDownloadInfo(info);
						}
						// Every accepted callback is broadcast; statueReceiver refreshes the row
						// and, on STATE_END or STATE_DEL, schedules downloadNext.
						Intent i = new Intent("crbtcool.changeDownloadState");
						i.putExtra("downloadInfo", info);
						context.sendBroadcast(i);
						// 下载界面未注册广播时，由此处继续下载下一首
						if (msg.what == LocalMusicDownload.STATE_DEL) {
							if (!isDownloadStatuRegisted) {
								// Same fallback as in mhandler: the stored activity first, then
								// imusicMainActivity.
								Activity aty = activity;
								if (aty == null) {
									aty = imusicMainActivity;
								}
								if (aty != null) {
									downloadNext(aty);
								}
							}
						}
						if (msg.what == LocalMusicDownload.STATE_END) {
							if (!isDownloadStatuRegisted) {
								Activity aty = activity;
								if (aty == null) {
									aty = imusicMainActivity;
								}
								if (aty != null) {
									downloadNext(aty);
								}
							}
							// Renames the finished .dat to .mp3, and savePath is changed only if
							// renameTo succeeds; the .mp3 name is what saveDownloadInfoAndStart
							// checks to spot an already downloaded song.
							String newSavePath = info.savePath;
							if (newSavePath.endsWith(".dat")) {
								newSavePath = newSavePath.replace(".dat", ".mp3");
							}
							File file = new File(info.savePath);
							if (file.exists() && file.isFile()) {
								if (file.renameTo(new File(newSavePath))) {
									info.savePath = newSavePath;
									dao.updateByPrimaryKey(info);
								}
							}
							// Registers the file as a local song so it appears in local music and
							// can be added to playlists.
							MusicInfo musicInfo = new MusicInfo();
							musicInfo.isOnline = false;
							musicInfo.fromIMusic = true;
							musicInfo.musicName = info.musicName;
							musicInfo.artist = info.artist;
							musicInfo.path = info.savePath;
							musicInfo.resID = info.resID;
							musicInfo.type = info.resType;
							musicInfo.pinyin = Pinyin4JUtil
									.converterToSpell(musicInfo.musicName);
							dao.insertOrUpdate(musicInfo, new String[] {
									"album", "pinyin",
									"size", "isOnline", "fromIMusic" },
									"path=?", new String[] { musicInfo.path });
							MediaUtil.scanMeidaToSystemDB(ImusicApplication
									.getInstence(), newSavePath,
									"media /*");
							// Tells the server this resource finished downloading; no reply
							// handler is passed.
							CmdResDownLoadNotify cmd = new CmdResDownLoadNotify();
							cmd.request.resId = musicInfo.resID;
							cmd.request.resType = musicInfo.type;
							NetworkManager.getInstance().connector(context,
									cmd, null);
						}
						// Any state other than STATE_START ends this transfer, so the callback
						// thread is stopped and cleared, and the next startDownload creates a new
						// one.
						if (msg.what != LocalMusicDownload.STATE_START) {
							handlerThread.quit();
							handlerThread = null;
						}
					}
				});
	}

	/**
	 * Writes the lyric text from the server reply to the base path plus ".lrc", the same name
	 * delItem deletes. An existing file or empty lyric leaves it alone.
	 */
	private static class LyricSaveThread extends Thread {
		private final Context context;
		private final DownloadInfo info;
		private final CmdGetRing getRing;

		private LyricSaveThread(Context context, DownloadInfo info,
				CmdGetRing getRing) {
			this.context = context;
			this.info = info;
			this.getRing = getRing;
		}

		public void run() {
			String savePath = getMusicDownloadPath(context, info);
			savePath += ".lrc";
			File file = new File(savePath);
			if (!file.exists() && !TextUtils.isEmpty(getRing.response.lyric)) {
				FileUtil.createFile(savePath, getRing.response.lyric);
			}
		}

	}

	/**
	 * Reapplies the skin. The first visible position is saved and restored because
	 * notifyDataSetInvalidated would otherwise reset the scroll.
	 */
	@Override
	protected void setSkin() {
		initActionbar();
		Drawable drawable = AppUtils.getSkinDrawable(getSherlockActivity(), "MAIN_BG");
		ResManager resManager = ResManager.getInstance(getSherlockActivity());
		contentView.setBackgroundDrawable(drawable);
		SkinManager.getInstance().setStyle(playlist, "LIST_VIEW");
		if(mAdapter != null){
			int selection = playlist.getFirstVisiblePosition();
			mAdapter.notifyDataSetInvalidated();
			playlist.setSelection(selection);
		}
		hintText.setHintText(resManager.getString(R.string.no_download));
		hintText.setHintImage(resManager.getDrawable(R.drawable.hint_img_list_empty));
		hintText.setBackgroundDrawable(drawable);
	}

	/**
	 * Registered only between createView and onDestroyView. On a final state, STATE_END or
	 * STATE_DEL, it closes the open row menu and calls downloadNext 500 ms later on mhandler;
	 * every broadcast also updates the row's progress.
	 */
	private BroadcastReceiver statueReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			DownloadInfo downloadInfo = intent
					.getParcelableExtra("downloadInfo");
			if(downloadInfo.state == LocalMusicDownload.STATE_END 
					|| downloadInfo.state == LocalMusicDownload.STATE_DEL){
				// 关闭当前打开的菜单
				if(currentDialogFlag != null) {
					DialogManager.closeDialog(currentDialogFlag);
				}
				mhandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						downloadNext(activity);
					}
				}, 500L);
			}
			if (mAdapter != null) {
				mAdapter.reFreshItem(downloadInfo);
			}
		}
	};
}
