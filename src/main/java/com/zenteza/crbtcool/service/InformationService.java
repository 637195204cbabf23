/*
 * Fetches data for the app in the background and caches it locally; each request arrives as an
 * intent whose "type" extra picks the job. Favorites, notifications and skins are requested over
 * the network, and their results are merged into the local database inside each handler's
 * networkEnd callback. Callers that need a reply go through startTask: it queues a Task in the
 * shared static list and then starts the service, and onHandleIntent takes that task back out by
 * type. Local music info is sent back to the task's Handler, possibly several times as each piece
 * is found.
 */
package com.zenteza.crbtcool.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.cmsc.cmmusic.init.InitCmmInterface;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.globalLibrary.util.Pinyin4JUtil;
import com.telmerex.model.Favorite;
import com.telmerex.model.MusicInfoManager;
import com.telmerex.model.Notification;
import com.telmerex.model.PlayModel;
import com.telmerex.model.SkinInfo;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetFavoriteList;
import com.telmerex.net.imusic.CmdGetNotifies;
import com.telmerex.net.imusic.CmdGetRing;
import com.telmerex.net.imusic.CmdGetSkinList;
import com.telmerex.net.imusic.CmdPushUserAuthorize;
import com.telmerex.net.imusic.element.ResBase;
import com.telmerex.net.imusic.element.Ring;
import com.telmerex.net.imusic.element.Skin;
import com.telmerex.util.ServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.MessageHint;
import com.zenteza.crbtcool.ui.ImusicApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InformationService extends IntentService {
	public final static int TYPE_ALL = 0;
	public final static int TYPE_CRBT_LIST = 1;
	public final static int TYPE_SYSTEM_MEDIA_UPDATE = 2;
	public final static int TYPE_NOTIFIES = 3;
	public final static int TYPE_FAVORITE = 4;
	public final static int TYPE_SKIN_LIST = 5;
	public final static int TYPE_GET_LOCAL_MUSIC_INFO = 6;
	public static final int INIT_CM_SDK_API = 7; // 初始化移动音乐SDK并上报授权结果
	

	/**
	 * Carries one queued request: the type that is matched against the intent, a Handler that gets
	 * result messages, and free-form arguments (for local music info, args[0] must be a
	 * PlayModel).
	 */
	public static class Task {
		public int taskType;
		public Handler callback;
		public Object[] args;
	}

	/**
	 * Shared by the static startTask and the service's onHandleIntent; an entry stays here until
	 * getTask removes it.
	 */
	private static List<Task> taskList = new ArrayList<InformationService.Task>();

	public InformationService() {
		super("InformationService");
	}

	/**
	 * Level i shows the i-th drawable, so a list of three covers levels 0, 1 and 2; a null list
	 * gives a drawable with no levels.
	 */
	private LevelListDrawable createLevelListDrawable(List<Drawable> list) {
		LevelListDrawable taskIcon = new LevelListDrawable();
		if (list != null) {
			int len = list.size();
			for (int i = 0; i < len; i++) {
				taskIcon.addLevel(i, i, list.get(i));
			}
		}
		return taskIcon;
	}

	private void getFavoriteList() {
		CmdGetFavoriteList cmd = new CmdGetFavoriteList();
		cmd.request.maxRows = 0;
		cmd.request.pageNum = 0;
		cmd.request.resType = 0;
		NetworkManager.getInstance().connector(this, cmd, new QuietHandler(this) {
			@Override
			protected void networkEnd(Object rootObject) {
				if (rootObject instanceof CmdGetFavoriteList) {
					CmdGetFavoriteList response = (CmdGetFavoriteList) rootObject;
					// An empty server list returns early, so nothing is inserted and no existing
					// rows are touched.
					if (response.response.resList == null || response.response.resList.isEmpty()) {
						return;
					}
					// 缓存到本地
					DefaultDAO dao = new DefaultDAO(context);
					// Loads every cached favorite once, so that each server entry is checked
					// against it in memory.
					List<Favorite> curList = dao.queryToModel(Favorite.class,
							true, null, null, null);
					List<Favorite> insertList = new ArrayList<Favorite>();
					for (ResBase resBase : response.response.resList) {
						// Only Ring entries are cached; any other ResBase subtype in the list is
						// skipped.
						if (resBase instanceof Ring) {
							Ring ringFromServer = (Ring) resBase;
							boolean isExists = false;
							for (Favorite localRing : curList) {
								// A server ring counts as already stored only if a row is marked
								// online and its resID and type both match; a local row with the
								// same IDs but isOnline false does not block the insert.
								if (localRing.isOnline
										&& localRing.resID == ringFromServer.resId
										&& localRing.type == ringFromServer.resType) {
									isExists = true;
									break;
								}
							}
							if (!isExists) {
								Favorite ring = new Favorite();
								ring.resID = ringFromServer.resId;
								ring.type = ringFromServer.resType;
								ring.musicName = ringFromServer.resName;
								ring.songerName = ringFromServer.singer;
								ring.isOnline = true;

								ring.pinyin = Pinyin4JUtil
										.converterToSpell(ring.musicName);
								insertList.add(ring);
							}
						}
					}
					// All new rows go in as a single batch, and only when at least one was found.
					if (!insertList.isEmpty()) {
						dao.insertList(insertList);
					}
				}
			}
		});
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing "type" extra falls back to 0, which is TYPE_ALL and runs every refresh job.
		int type = intent.getIntExtra("type", 0);
		switch (type) {
		case TYPE_ALL:
			ServiceManager.getInstance().getMyCrList(this, null);
			MusicInfoManager.update(this);
			getNotifies();
			getFavoriteList();
			getSkinList();
			break;
		case TYPE_CRBT_LIST:
			ServiceManager.getInstance().getMyCrList(this, null);
			break;
		case TYPE_SYSTEM_MEDIA_UPDATE:
			MusicInfoManager.updateFromSystemDB(getApplicationContext(), null);
			break;
		case TYPE_NOTIFIES:
			getNotifies();
			break;
		case TYPE_FAVORITE:
			getFavoriteList();
			break;
		case TYPE_SKIN_LIST:
			getSkinList();
			break;
		case TYPE_GET_LOCAL_MUSIC_INFO:
			// Takes the first queued task of this type; if no task was queued, getLocalMusicInfo
			// receives null and does nothing.
			Task task = getTask(TYPE_GET_LOCAL_MUSIC_INFO);
			getLocalMusicInfo(task);
			break;
			
		case INIT_CM_SDK_API:
			init_CM_server();
			break;	
			
		default:
			break;
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void getNotifies() {
		NetworkManager.getInstance().connector(this, new CmdGetNotifies(),
				new QuietHandler(this) {
					@Override
					protected void networkEnd(Object rootObject) {
						if (rootObject instanceof CmdGetNotifies) {
							CmdGetNotifies response = (CmdGetNotifies) rootObject;
							DefaultDAO dao = new DefaultDAO(context);
							List<Notification> list = new ArrayList<Notification>();
							for (com.telmerex.net.imusic.element.Notification notification : response.response.notifies) {
								Notification message = new Notification();
								message.resID = notification.resId;
								message.type = notification.resType;
								message.kind = notification.kind;
								message.message = notification.message;
								message.resName = notification.resName;
								message.notificationId = notification.id;
								message.url = notification.url;
								message.expireDate = notification.expireDate;
								list.add(message);
							}
							if(list.size() > 0) {
								// Rows are matched on resID, type and kind; a match has only
								// expireDate, message, resName and url overwritten, and otherwise
								// a new row is added.
								dao.insertOrUpdateByField(list, new String[]{"expireDate","message","resName","url"}, "resID=? and type=? and kind=?", new String[]{"resID","type","kind"});
								// The whole new list is handed to MessageHint, and only its first
								// entry is shown.
								MessageHint.notifications = list;
								MessageHint.showNotification(list.get(0));
							}
							// 删除过期消息数据
							StringBuilder idLimitSB = new StringBuilder();
							idLimitSB.append("(");
							List<Notification> cachedMNotifications = dao.queryToModel(Notification.class, true, null, null, null);
							if(cachedMNotifications != null && !cachedMNotifications.isEmpty()) {
								Date now = Calendar.getInstance().getTime();
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
								for (Notification cachedMNotification : cachedMNotifications) {
									// Rows with no expire date are never deleted, and a date that
									// fails to parse is logged and its row kept.
									if(!TextUtils.isEmpty(cachedMNotification.expireDate)) {
										try {
											Date expire = formatter.parse(cachedMNotification.expireDate);
											if(expire.before(now)) {
												idLimitSB.append(cachedMNotification.id).append(",");
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}
							}
							if(idLimitSB.charAt(idLimitSB.length()-1) == ',') {
								idLimitSB.deleteCharAt(idLimitSB.length() - 1);
							}
							idLimitSB.append(")");
							// With nothing expired the list is just "()", length 2, so the delete
							// is skipped.
							if(idLimitSB.length()>2) {
								dao.delete(Notification.class, "id in "+idLimitSB.toString(), null);
							}
						}
					}
				});
	}

	private void getSkinList() {
		// Always starts with a built-in default skin of id 0, so the local table keeps at least
		// that entry whatever the server returns.
		final List<SkinInfo> skinList = new ArrayList<SkinInfo>(); // 暂存拉回来的皮肤列表
		final StringBuilder expireWhere = new StringBuilder();// 用于删除已经在服务器删除的皮肤数据的过滤条件
		// 先实例化一个默认皮肤数据
		SkinInfo defSkin = new SkinInfo();
		defSkin.skinId = 0;
		defSkin.name = getApplicationContext().getString(R.string.classic_theme);
		defSkin.fileSize = 20 * 1000;
		skinList.add(defSkin);
		// The id list is opened with the default skin's id 0; each server skin appends ",id", so
		// ids 3 and 7 give "(0,3,7)" after the closing bracket.
		expireWhere.append("(0");
		
		CmdGetSkinList cmd = new CmdGetSkinList();
		cmd.request.pageNum = 0;
		cmd.request.maxRows = 0;
		NetworkManager.getInstance().connector(this, cmd,
				new QuietHandler(this) {
					@Override
					protected void networkEnd(Object rootObject) {
						if (rootObject instanceof CmdGetSkinList) {
							CmdGetSkinList response = (CmdGetSkinList) rootObject;
							for (final Skin item : response.response.result) {
								SkinInfo skinInfo = new SkinInfo();
								skinInfo.skinId = item.id;
								skinInfo.desc = item.desc;
								skinInfo.fileSize = item.fileSize;
								skinInfo.fileUrl = item.fileUrl;
								skinInfo.name = item.name;
								skinInfo.previewPic = item.previewPic;
								skinList.add(skinInfo);
								expireWhere.append(",").append(skinInfo.skinId);
							}
						}
						expireWhere.append(")");
						DefaultDAO dao = new DefaultDAO(context);
						// Deletes every cached skin whose id the server no longer sends, keeping
						// id 0; this runs even if the response was not a CmdGetSkinList, in which
						// case only "(0)" remains.
						dao.delete(SkinInfo.class,
								"skinId not in " + expireWhere.toString(), null);
						// Upserts by skinId, overwriting only the listed display and file fields
						// of existing rows.
						dao.insertOrUpdateByField(skinList, new String[] {
								"name", "desc", "previewPic", "fileSize",
								"fileUrl" }, "skinId=?",
								new String[] { "skinId" });
					};

					// On failure no rows are deleted; only the default skin is written, so cached
					// server skins remain.
					protected void networkError(Object rootObject, String code, String message) {
						expireWhere.append(")");
						final DefaultDAO dao = new DefaultDAO(context);
						dao.insertOrUpdateByField(skinList, new String[] { "name", "desc", "previewPic", "fileSize", "fileUrl" }, "skinId=?", new String[] { "skinId" });
					};
				});
	}

	/**
	 * 取出并移除指定类型的任务
	 * 
	 * @param taskType
	 * @return 指定类型的任务，没有则为 null
	 */
	private Task getTask(int taskType) {
		Task task = null;
		for (Iterator<Task> itr = taskList.iterator(); itr.hasNext();) {
			Task entry = itr.next();
			if (entry.taskType == taskType) {
				task = entry;
				itr.remove();
				break;
			}
		}
		return task;
	}

	/**
	 * 将任务放入执行队列
	 * 
	 * @param context
	 * @param task
	 */
	public static void startTask(Context context, Task task) {
		if (task != null) {
			// The task is queued before the intent is sent, so that getTask can find it when the
			// intent is handled; tasks of the same type are taken out in the order they were
			// added.
			taskList.add(task);
			Intent intent = new Intent(context, InformationService.class);
			intent.putExtra("type", task.taskType);
			context.startService(intent);
		}
	}

	/**
	 * Starts a job that needs no arguments or callback; it does not touch the task list.
	 */
	public static void start(Context context, int type) {
		Intent intent = new Intent(context, InformationService.class);
		intent.putExtra("type", type);
		context.startService(intent);
	}

	private void getLocalMusicInfo(final Task task) {
		if (task != null && task.args != null && task.args.length > 0
				&& task.args[0] instanceof PlayModel) {
			final PlayModel localPlayModel = (PlayModel) task.args[0];
			// Swaps the audio file's extension for ".lrc"; for example "/sdcard/a/song.mp3"
			// becomes "/sdcard/a/song.lrc".
			String lrcPath = localPlayModel.musicUrl.substring(0,
					localPlayModel.musicUrl.lastIndexOf("."))
					+ ".lrc";
			File file = new File(lrcPath);
			if (file.exists() && file.isFile()) {
				localPlayModel.lrc = file;
				// Each lookup below reports on its own, so the Handler may get up to three
				// messages, all carrying the same PlayModel.
				sendTaskCallback(task, true, localPlayModel);
			}

			// Strips the extension to reach a same-named folder, for example "/sdcard/a/song".
			String playInfoPath = localPlayModel.musicUrl.substring(0,
					localPlayModel.musicUrl.lastIndexOf("."));
			File infoFolder = new File(playInfoPath);
			if (infoFolder.exists() && infoFolder.isDirectory()) {
				File[] fileList = infoFolder.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						// Accepts names with no dot or ending in ".png": "cover.png" and "readme"
						// pass, "cover.jpg" does not.
						if (filename.lastIndexOf(".") == -1
								|| "png".equals(filename.substring(
										filename.lastIndexOf(".") + 1))) {
							return true;
						}
						return false;
					}
				});
				List<String> fileItems = new ArrayList<String>();
				for (File tmp : fileList) {
					fileItems.add(tmp.toString());
				}
				localPlayModel.picInfos = fileItems;
				sendTaskCallback(task, true, localPlayModel);
			}

			// The server lookup runs even when the lyric file or picture folder was found locally;
			// it is keyed by song and singer, with resId 0 and resType 5.
			CmdGetRing cmd = new CmdGetRing();
			cmd.request.resId = 0L;
			cmd.request.resType = 5;
			cmd.request.song = localPlayModel.musicName;
			cmd.request.singer = localPlayModel.songerName;
			NetworkManager.getInstance().connector(this, cmd,
					new QuietHandler(this) {
						@Override
						protected void networkEnd(Object rootObject) {
							if (rootObject instanceof CmdGetRing) {
								CmdGetRing response = (CmdGetRing) rootObject;
								// A reply with an empty playInfoUrl sends no callback.
								if (!TextUtils
										.isEmpty(response.response.playInfoUrl)) {
									localPlayModel.playInfoUrl = response.response.playInfoUrl;
									sendTaskCallback(task, true, localPlayModel);
								}
							}
						}
					});
		}
	}

	private void sendTaskCallback(Task task, boolean isSuccess, Object params) {
		if (task != null && task.callback != null) {
			// what is 1 for success and 0 for failure, and obj is the result object.
			Message msg = task.callback.obtainMessage(isSuccess ? 1 : 0, params);
			msg.sendToTarget();
		}
	}
	
	public void init_CM_server(){
        
		Log.d("pushUserAuthorize", "isNetworkEnabled = " + NetworkUtil.isNetworkConnectivity(getApplicationContext()));
        // Runs only with a working network connection and a SIM that passes isChinaMobileSimcard.
        if(NetworkUtil.isNetworkConnectivity(getApplicationContext()) && isChinaMobileSimcard()){
        	Log.d("pushUserAuthorize", "ImusicApplication.initOnce = " + ImusicApplication.initOnce);
        	// Once initOnce is true, later calls skip both the SDK setup and the report.
        	if(ImusicApplication.initOnce == false ){
	        	Map<String, ?> getUesrInfo = InitCmmInterface.initCmmEnv(getApplicationContext());
	        	// The "code" value from the SDK init result is forwarded unchanged as the
	        	// authorization result.
	        	String authorizeResult = (String) getUesrInfo.get("code");
	        	Log.d("pushUserAuthorize", "authorizeResult = " + authorizeResult);
        		CmdPushUserAuthorize cmdPush = new CmdPushUserAuthorize();
                cmdPush.request.authorizeResult = authorizeResult;
                NetworkManager.getInstance().connector(getApplicationContext(), cmdPush, new QuietHandler(getApplicationContext()){
					@Override
					protected void networkEnd(Object rootObject) {
						if (rootObject instanceof CmdPushUserAuthorize) {
							// isRegistedNetwork is set only when a CmdPushUserAuthorize response
							// arrives; an error leaves it unchanged.
							ImusicApplication.isRegistedNetwork =true;
							Log.d("pushUserAuthorize", "getResponse");
						}
						
					}
					
					@Override
					protected void networkError(Object rootObject, String code,
							String message) {
						super.networkError(rootObject, code, message);
						Log.d("pushUserAuthorize", "networkError!");
					}
                });
                // The flag is set as soon as the request is handed off, not when it succeeds, so a
                // failed report is not sent again.
                ImusicApplication.initOnce = true;
        	}
        }
        
	}
	
	private boolean isChinaMobileSimcard() {
		// 获取当前卡的imsi
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telephonyManager.getSubscriberId();
		Log.d("pushUserAuthorize", "imsi = " + imsi);
		// Returns true only for IMSIs starting with 46000, 46002 or 46007; a null IMSI and every
		// other prefix, including those in the empty branches, return false.
		if (imsi != null) {
			if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
				return true;
			} else if (imsi.startsWith("46001") || imsi.startsWith("46010")) {
			} else if (imsi.startsWith("46003")) {
			}
		}
		return false;
	}
}
