/*
 * Keeps an in-memory cache of local songs loaded from the app's own music table and groups them
 * into album, artist and folder buckets. When the table is empty, it is first filled from
 * Android's MediaStore. update reloads every shown row into allMusicList and passes each song
 * through addAlbum, addArtist and addFolderInfo. The getters reload lazily whenever their list is
 * empty and hand back copies: the synchronous ones sort the copy by pinyin, while the Handler ones
 * sort the shared lists once, tracked by isSort, and post the result with what codes 0 to 3.
 * Media-scan callbacks and file deletion run on one lazily started HandlerThread, and deletion
 * progress is shown through a dialog updated on the main looper.
 */
package com.telmerex.model;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.FileUtil;
import com.telmerex.globalLibrary.util.MediaUtil;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.globalLibrary.util.Pinyin4JUtil;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.player.db.PlayInfoManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 描述:音乐文件管理器
 *
 */
public final class MusicInfoManager {
	/**
	 * 默认允许的最小音乐文件时间长度(毫秒)
	 */
	private static final int MIN_MUSIC_TIME = 20*1000;
	/**
	 * Album buckets filled by addAlbum. To the getters, an empty list means "not loaded", so they
	 * call update.
	 */
	private static List<Album> albumList = new ArrayList<MusicInfoManager.Album>();
	private static List<Artist> artistList = new ArrayList<MusicInfoManager.Artist>();
	private static List<Folder> folderList = new ArrayList<MusicInfoManager.Folder>();
	private static List<MusicInfo> allMusicList = new ArrayList<MusicInfo>();
	/**
	 * True once sortMusicInfo has sorted the shared bucket lists in place. update and
	 * updateWidthOutQuery reset it, so the next Handler getter sorts again.
	 */
	private static boolean isSort=false;
	/**
	 * Worker thread shared by scan callbacks and deletion work, so those jobs run one at a time in
	 * the order they are posted.
	 */
	private static HandlerThread handlerThread;
	private MusicInfoManager(){}
	/**
	 * 功能:每个专辑信息
	 *
	 */
	public static class Album{
		/**
		 * 专辑标题
		 */
		public String name;
		/**
		 * 歌曲信息
		 */
		public List<MusicInfo> musicInfoList = new ArrayList<MusicInfo>();
	}
	/**
	 * 功能:需要管理的歌手信息
	 *
	 */
	public static class Artist{
		/**
		 * 歌手名称
		 */
		public String name;
		/**
		 * 歌曲信息
		 */
		public List<MusicInfo> musicInfoList = new ArrayList<MusicInfo>();
	}
	/**
	 * 功能:需要管理的文件夹信息
	 *
	 */
	public static class Folder{
		/**
		 * Last segment of the parent directory, used for display and as the sort key. Matching
		 * uses path instead, so two folders with the same name under different parents stay
		 * separate.
		 */
		public String name;
		/**
		 * 所在文件夹路径
		 */
		public String path;
		/**
		 * 歌曲信息
		 */
		public List<MusicInfo> musicInfoList = new ArrayList<MusicInfo>();
	}	
	/**
	 * 获取专辑信息列表
	 * @param context
	 * @return
	 */
	public static synchronized List<Album> getAlbumList(Context context){
		// An empty list forces a reload on every call, so an empty library reaches the database,
		// and possibly MediaStore, each time.
		if (albumList==null||albumList.size()==0) {
			update(context);
		}		
		// A copy is returned so callers can change it freely. Sorting the copy leaves the shared
		// list in its grouping order.
		List<Album> albumListTemp = new ArrayList<Album>(albumList==null?0:albumList.size());
		if (albumList!=null) {
			albumListTemp.addAll(albumList);
			Collections.sort(albumListTemp, new Comparator<Album>() {
				@Override
				public int compare(Album album1, Album album2) {
					// Names are turned into pinyin and compared ignoring case, so Chinese and
					// Latin names interleave alphabetically.
					return Pinyin4JUtil.converterToSpell(album1.name).compareToIgnoreCase(Pinyin4JUtil.converterToSpell(album2.name));
				}
			});
		}
		return albumListTemp;
	}
	/**
	 * 获得专辑列表
	 * @param context 
	 * @param handler
	 */
	public static synchronized void getAlbumList(final Context context,final Handler handler) {
		// Work moves to a new thread only when a reload or a sort is needed. Otherwise the message
		// is sent straight away from the caller's thread, with what=2 and a copy of the albums.
		if (albumList==null||albumList.size()==0 || !isSort) {		
			new Thread(){
				@Override
				public void run() {
					// The thread runs after this synchronized method has returned, so it checks
					// emptiness again. update and sortMusicInfo take the class lock themselves.
					if (albumList==null||albumList.size()==0) {
						update(context);
					}
					if (!isSort) {
						// Sorting the shared lists in place lets later calls skip the thread and
						// copy directly.
						sortMusicInfo();
						isSort = true;
					}					
					if (handler!=null) {
						List<Album> albumTemp = new ArrayList<Album>(albumList==null?0:albumList.size());
						albumTemp.addAll(albumList);
						Message message = handler.obtainMessage();
						message.obj=albumTemp;
						message.what=2;
						handler.sendMessage(message);
					}
				}
			}.start();
		}else {
			if (handler!=null) {
				List<Album> albumTemp = new ArrayList<Album>(albumList==null?0:albumList.size());
				albumTemp.addAll(albumList);
				Message message = handler.obtainMessage();
				message.obj=albumTemp;
				message.what=2;
				handler.sendMessage(message);
			}
		}
	}
	/**
	 * 获取所有音乐信息列表
	 * @param context
	 * @return
	 */
	public static synchronized List<MusicInfo> getAllMusicInfo(Context context) {
		// allMusicList already comes in pinyin order from the query in update, apart from entries
		// appended by updateDownloadMedia, so no sort is done here.
		if (allMusicList==null||allMusicList.size()==0) {
			update(context);			
		}
		List<MusicInfo> allMusicListTemp = new ArrayList<MusicInfo>(allMusicList==null?0 : allMusicList.size());
		if (allMusicList!=null) {
			allMusicListTemp.addAll(allMusicList);
		}
		return allMusicListTemp;
	}
	/**
	 * 获得所有音乐列表
	 * @param context 
	 * @param handler
	 */
	public static synchronized void getAllMusicInfo(final Context context,final Handler handler) {
		// isSort is not checked because sortMusicInfo never reorders allMusicList. Results go out
		// with what=0.
		if (allMusicList==null||allMusicList.size()==0) {
			new Thread(){
				@Override
				public void run() {
					if (allMusicList==null||allMusicList.size()==0) {
						update(context);
					}
					if (handler!=null) {
						List<MusicInfo> allMusicListTemp = new ArrayList<MusicInfo>(allMusicList==null?0:allMusicList.size());
						allMusicListTemp.addAll(allMusicList);
						Message message = handler.obtainMessage();
						message.obj=allMusicListTemp;
						message.what=0;
						handler.sendMessage(message);
					}				
				}
			}.start();
		}else {
			if (handler!=null) {
				List<MusicInfo> allMusicListTemp = new ArrayList<MusicInfo>(allMusicList!=null?allMusicList.size():0);
				allMusicListTemp.addAll(allMusicList);
				Message message = handler.obtainMessage();
				message.obj=allMusicListTemp;
				message.what=0;
				handler.sendMessage(message);
			}	
		}
	}

	/**
	 * 获取艺术列表
	 * @param context
	 * @return
	 */
	public static synchronized List<Artist> getArtistList(Context context) {
		// Same lazy reload and sorted copy as getAlbumList, applied to the artist buckets.
		if (artistList==null||artistList.size()==0) {
			update(context);
			
		}	
		List<Artist> artistListTemp = new ArrayList<MusicInfoManager.Artist>(artistList==null?0:artistList.size());
		if (artistList!=null) {
			artistListTemp.addAll(artistList);
			Collections.sort(artistListTemp, new Comparator<Artist>() {
				@Override
				public int compare(Artist artist1, Artist artist2) {
					return Pinyin4JUtil.converterToSpell(artist1.name).compareToIgnoreCase(Pinyin4JUtil.converterToSpell(artist2.name));
				}
			});
		}
		return artistListTemp;
	}
	/**
	 * 获得艺术家列表
	 * @param context 
	 * @param handler
	 */
	public static synchronized void getArtistList(final Context context,final Handler handler) {
		// Same flow as the album variant, posting a copy of the artists with what=1.
		if (artistList==null||artistList.size()==0 || !isSort) {			
			new Thread(){
				@Override
				public void run() {
					if (artistList==null||artistList.size()==0) {
						update(context);
					}
					if (!isSort) {
						sortMusicInfo();
						isSort = true;
					}			
					if (handler!=null) {
						List<Artist> albumTemp = new ArrayList<Artist>(artistList==null?0:artistList.size());
						albumTemp.addAll(artistList);
						Message message = handler.obtainMessage();
						message.obj=albumTemp;
						message.what=1;
						handler.sendMessage(message);
					}
				}
			}.start();
		}else {
			if (handler!=null) {
				List<Artist> albumTemp = new ArrayList<Artist>(artistList==null?0:artistList.size());
				albumTemp.addAll(artistList);
				Message message = handler.obtainMessage();
				message.obj=albumTemp;
				message.what=1;
				handler.sendMessage(message);
			}	
		}
	}

	/**
	 * 获取文件夹列表
	 * @param context
	 * @return
	 */
	public static synchronized List<Folder> getFolderList(Context context) {
		// Same lazy reload and sorted copy, applied to the folder buckets.
		if (folderList==null||folderList.size()==0) {
			update(context);
		}
		List<Folder> folderListTemp = new ArrayList<MusicInfoManager.Folder>(folderList==null?0:folderList.size());
		if (folderList!=null) {
			folderListTemp.addAll(folderList);
			Collections.sort(folderListTemp, new Comparator<Folder>() {
				@Override
				public int compare(Folder folder1, Folder folder2) {
					return Pinyin4JUtil.converterToSpell(folder1.name).compareToIgnoreCase(Pinyin4JUtil.converterToSpell(folder2.name));
				}
			});
		}
		return folderListTemp;
	}
	/**
	 * 获得文件夹列表
	 * @param context 
	 * @param handler
	 */
	public static synchronized void getFolderList(final Context context,final Handler handler) {
		// Same flow as the album variant, posting a copy of the folders with what=3.
		if (folderList==null||folderList.size()==0 || !isSort) {			
			new Thread(){
				@Override
				public void run() {
					if (folderList==null||folderList.size()==0) {
						update(context);
					}
					if (!isSort) {
						sortMusicInfo();
						isSort = true;
					}			
					if (handler!=null) {
						List<Folder> folderListTemp = new ArrayList<MusicInfoManager.Folder>(folderList==null?0:folderList.size());
						folderListTemp.addAll(folderList);
						Message message = handler.obtainMessage();
						message.obj=folderListTemp;
						message.what=3;
						handler.sendMessage(message);
					}
				}
			}.start();
		}else {
			if (handler!=null) {
				List<Folder> folderListTemp = new ArrayList<MusicInfoManager.Folder>(folderList==null?0:folderList.size());
				folderListTemp.addAll(folderList);
				Message message = handler.obtainMessage();
				message.obj=folderListTemp;
				message.what=3;
				handler.sendMessage(message);
			}	
		}

	}
	/**
	 * Groups a song under its parent directory. For example, "/sdcard/Music/a.mp3" gets path
	 * "/sdcard/Music" and name "Music". Each song scans every folder, so building the buckets
	 * costs songs times folders.
	 */
	private static void addFolderInfo(MusicInfo musicInfo){
		File file=new File(musicInfo.path);
		boolean exist=false;
		String folderName=file.getParentFile().getName();
		String parent=file.getParent();
		if (folderList==null) {
			folderList=new ArrayList<MusicInfoManager.Folder>(100);
		}
		// The first song creates the first bucket directly, without scanning.
		if (folderList.size()==0) {
			Folder folder =new Folder();
			folder.path=parent;
			folder.name=folderName;
			folder.musicInfoList.add(musicInfo);
			folderList.add(folder);
		}else {
			for (Folder folder : folderList) {
				if (parent.equals(folder.path)) {
					folder.musicInfoList.add(musicInfo);
					exist=true;
				}
			}
			if (!exist) {
				Folder folder =new Folder();
				folder.path=parent;
				folder.name=folderName;
				folder.musicInfoList.add(musicInfo);
				folderList.add(folder);
			}
		}

	}
	/**
	 * Artists are matched by exact, case-sensitive name. Buckets with an empty name are never
	 * matched, so each song with an empty or null artist opens a bucket of its own.
	 */
	private static void addArtist(MusicInfo musicInfo){
		if (artistList==null) {
			artistList=new ArrayList<MusicInfoManager.Artist>(100);
		}
		if (artistList.size()==0) {
			Artist artist=new Artist();
			artist.name=musicInfo.artist;
			artist.musicInfoList.add(musicInfo);
			artistList.add(artist);
		}else {
			boolean exist=false;
			for (Artist artist : artistList) {
				if (artist==null) {
					continue;
				}
				if (!TextUtils.isEmpty(artist.name)) {
					if (artist.name.equals(musicInfo.artist)) {
						artist.musicInfoList.add(musicInfo);
						exist=true;
					}
				}
			}
			if (!exist) {
				Artist artist=new Artist();
				artist.name=musicInfo.artist;
				artist.musicInfoList.add(musicInfo);
				artistList.add(artist);
			}
		}
	}
	/**
	 * A song with an empty or null album gets no bucket. The one exception is the very first song
	 * added, which opens a bucket whatever its album.
	 */
	private static void addAlbum(MusicInfo musicInfo){
		if (albumList==null) {
			albumList=new ArrayList<MusicInfoManager.Album>(100);
		}
		if (albumList.size()==0) {
			Album album = new Album();
			album.name=musicInfo.album;
			album.musicInfoList.add(musicInfo);
			albumList.add(album);
		}else {
			boolean exist=false;
			for (Album album : albumList) {
				if (!TextUtils.isEmpty(album.name)) {
					if (album.name.equals(musicInfo.album)) {
						album.musicInfoList.add(musicInfo);
						exist=true;
					}
				}
			}
			if (!exist&&!TextUtils.isEmpty(musicInfo.album)) {
				Album album = new Album();
				album.name=musicInfo.album;
				album.musicInfoList.add(musicInfo);
				albumList.add(album);
			}
		}
	}
	/**
	 * 更新网络下载的媒体信息
	 * @param context
	 * @param mediaInfo
	 */
	public static void updateDownloadMedia(Context context,MediaUtil.MusicInfo mediaInfo){
		DefaultDAO defaultDAO=new DefaultDAO(context);
		// Only songs longer than 20000 ms are taken. A song of exactly 20000 ms is skipped.
		if (mediaInfo.duration>MIN_MUSIC_TIME) {
			MusicInfo musicInfo = new MusicInfo();
			musicInfo.musicName = mediaInfo.name;
			musicInfo.album = mediaInfo.album;
			// MediaStore reports a missing artist as "<unknown>", which is replaced by the
			// localized string, matching getMusicInfoFromSystemDB.
			musicInfo.artist = "<unknown>".equals(mediaInfo.artist)?context.getString(R.string.unknown):mediaInfo.artist;
			musicInfo.path = mediaInfo.path;
			musicInfo.size = mediaInfo.size;
			musicInfo.pinyin = Pinyin4JUtil.converterToSpell(musicInfo.musicName);
			// Upserts the row whose path matches. An existing row has only album, pinyin and size
			// updated.
			defaultDAO.insertOrUpdate(musicInfo, new String[]{"album","pinyin","size"}, "path=?",new String[]{musicInfo.path});			
			// Reads the stored row back so the cache holds the database's copy rather than the
			// local object.
			List<MusicInfo> newmusicList=defaultDAO.queryToModel(MusicInfo.class, true,"path=?", new String[]{musicInfo.path}, "pinyin asc");
			// The song is appended and the buckets regrouped only when its path is not cached yet.
			// Without that check, repeated downloads would add duplicates.
			if (allMusicList!=null&&!existInAllMusicList(mediaInfo.path)) {
				allMusicList.addAll(newmusicList);
				updateWidthOutQuery(context);
			}
			defaultDAO.insertOrUpdate(musicInfo, new String[]{"album","pinyin","size"}, "path=?",new String[]{musicInfo.path});
		}		
	}
	/**
	 * Linear scan by exact path. It stops at the first match.
	 */
	private static boolean existInAllMusicList(String path){
		boolean exist=false;
		for (MusicInfo musicInfo : allMusicList) {
			if (path.equals(musicInfo.path)) {
				exist=true;
				break;
			}
		}
		return exist;
	}
	/**
	 * Sorts the three shared bucket lists in place under the class lock. The callers set isSort
	 * afterwards.
	 */
	private synchronized static void sortMusicInfo() {
		if (albumList!=null) {
			Collections.sort(albumList, new Comparator<Album>() {
				@Override
				public int compare(Album album1, Album album2) {
					return Pinyin4JUtil.converterToSpell(album1.name).compareToIgnoreCase(Pinyin4JUtil.converterToSpell(album2.name));
				}
			});
		}
		if (artistList!=null) {
			Collections.sort(artistList, new Comparator<Artist>() {
				@Override
				public int compare(Artist artist1, Artist artist2) {
					return Pinyin4JUtil.converterToSpell(artist1.name).compareToIgnoreCase(Pinyin4JUtil.converterToSpell(artist2.name));

				}
			});
		}
		if (folderList!=null) {
			Collections.sort(folderList, new Comparator<Folder>() {
				@Override
				public int compare(Folder folder1, Folder folder2) {
					return Pinyin4JUtil.converterToSpell(folder1.name).compareToIgnoreCase(Pinyin4JUtil.converterToSpell(folder2.name));

				}
			});
		}
	}
	/**
	 * 清空内存数据
	 */
	private static void clear(){

		// Lists are emptied rather than set to null, so the next getter sees size 0 and rebuilds
		// through update.
		if (allMusicList!=null) {
			allMusicList.clear();
		}
		if (folderList!=null) {
			folderList.clear();
		}
		if (albumList!=null) {
			albumList.clear();
		}
		if (artistList!=null) {
			artistList.clear();
		}

	}
	/**
	 * Resets isSort, since rebuilt buckets come out in insertion order.
	 */
	public synchronized static void update(Context context){
		isSort=false;
		DefaultDAO defaultDAO=new DefaultDAO(context);
		List<MusicInfo> allMusicInfo = defaultDAO.queryToModel(MusicInfo.class, true, null, null, "pinyin asc");
		// An empty table triggers a one-time import from MediaStore, followed by a second read.
		if (allMusicInfo==null||allMusicInfo.isEmpty()) {
			getMusicInfoFromSystemDB(context);
			allMusicInfo = defaultDAO.queryToModel(MusicInfo.class, true, null, null, "pinyin asc");
		}
		// If the query yields null, the cached lists are not rebuilt here.
		if (allMusicInfo!=null) {           
			clear();
			for (MusicInfo musicInfo : allMusicInfo) {
				// Rows whose isShow() is false stay in the table but are left out of every cached
				// list.
				if (musicInfo.isShow()) {
					if (allMusicList==null) {
						allMusicList=new ArrayList<MusicInfo>(allMusicInfo.size());
					}
					allMusicList.add(musicInfo);
					addAlbum(musicInfo);
					addArtist(musicInfo);
					addFolderInfo(musicInfo);

				}
			}
		}
	}
	/**
	 * 根据排序规则,只重组内存数据,不查询外部数据源
	 * @param context
	 */
	public synchronized static void updateWidthOutQuery(Context context){
		// Regroups the buckets from allMusicList alone, with no database read and no isShow check.
		// An empty allMusicList falls back to a full update.
		if (folderList!=null) {
			folderList.clear();
		}
		if (albumList!=null) {
			albumList.clear();
		}
		if (artistList!=null) {
			artistList.clear();
		}
		isSort=false;
		if (allMusicList!=null&&allMusicList.size()>0) {
			for (MusicInfo musicInfo : allMusicList) {
				addAlbum(musicInfo);
				addArtist(musicInfo);
				addFolderInfo(musicInfo);
			}
		}else {
			update(context);
		}
	}

	/**
	 * 根据路径从内存列表中移除歌曲,并重组内存数据
	 * @param context
	 * @param path
	 */
	public static synchronized void removeAllMusicListByPath(Context context,String path){
		// An empty path, or no match, leaves the cache unchanged. Only the first entry with that
		// path is removed, and the buckets are then rebuilt.
		if (!TextUtils.isEmpty(path)) {
			int index=-1;
			if (allMusicList!=null) {
				for (int i = 0; i < allMusicList.size(); i++) {
					MusicInfo musicInfo=allMusicList.get(i);
					if (musicInfo!=null&&path.equals(musicInfo.path)) {
						index=i;
						break;
					}
				}
			}
			if (index>=0) {
				allMusicList.remove(index);
				updateWidthOutQuery(context);
			}
		}
	}

	/**
	 * 异步
	 *通知重新扫描所有的系统数据库，更新列表数据库,并清空内存数据库
	 * @param context
	 * @param mHandler
	 */
	public synchronized static void updateFromSystemDB(final Context context,final Handler mHandler){		
		// The callback Handler runs on the shared worker looper. When the scan finishes,
		// MediaStore is imported into the table, which clears the cache, and the caller gets empty
		// message 0. The next getter call reloads the cache.
		MediaUtil.scanMedia(context, new Handler(getThreadLooper()){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what==MediaUtil.MEDIA_SCANNER_FINISHED) {
					getMusicInfoFromSystemDB(context);
					if (mHandler!=null) {
						mHandler.sendEmptyMessage(0);
					}	
				}
			}
		});
	}	
	/**
	 *通知重新扫描所有的系统数据库，更新列表数据库,并清空内存数据库
	 * @param isScan true 强制扫描
	 */
	public synchronized static void updateFromSystemDB(final Context context,final Handler mHandler,boolean isScan){
		// With isScan false, there is no rescan: current MediaStore rows are upserted on a new
		// thread, the cache is cleared, and message 0 is sent. mHandler must not be null on this
		// branch, because it is used without a check.
		if (isScan) {
			updateFromSystemDB(context, mHandler);
		}else {
			// 直接从系统数据库加载
			new Thread(){
				@Override
				public void run() {
					List<MediaUtil.MusicInfo> allMusicInfo = MediaUtil.getSystemMediaInfo(context, null, null, null);
					DefaultDAO defaultDAO=new DefaultDAO(context);
					defaultDAO.insertOrUpdateSystemDB(allMusicInfo, mHandler, context.getString(R.string.unknown));
					// 更新数据库时，清空内存数据库
					clear();
					mHandler.sendEmptyMessage(0);
				}
			}.start();
		}
	}
	/**
	 * Runs on the caller's thread without the class lock. The objects are flattened into songs, so
	 * passing a song together with its album lists that song twice, and its deletes simply run
	 * again.
	 */
	public static void removeMusicInfo(final Context context,final List<Object> objList,final Handler handler) {
		if (objList!=null&&objList.size()>0) {
			List<MusicInfo> removeMusicInfoList = new ArrayList<MusicInfo>(objList.size());
			for (Object obj : objList) {
				if (obj instanceof MusicInfo) {
					removeMusicInfoList.add((MusicInfo) obj);
				}else if (obj instanceof Album) {
					removeMusicInfoList.addAll(((Album) obj).musicInfoList);
				}else if (obj instanceof Artist) {
					removeMusicInfoList.addAll(((Artist) obj).musicInfoList);
				}else if (obj instanceof Folder) {
					removeMusicInfoList.addAll(((Folder) obj).musicInfoList);
				}
			}
			// These keep only the last song's results. The handler is notified, and MediaStore
			// reimported, only when neither value is -1.
			long result = -1;
			int queryResult =-1;
			try {
				for (MusicInfo musicInfo : removeMusicInfoList) {
					result = new DefaultDAO(context).delete(MusicInfo.class, "path=?", new String[]{musicInfo.path});				
					// The MediaStore row is matched by its _data column, which holds the file
					// path.
					queryResult = context.getContentResolver().delete(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							"_data=?", new String[] { musicInfo.path });
					// 如果是通过音乐库删除的音乐文件，需要把相关铃声数据表的数据删除
					try {
						// In its own try block, so a failed ring delete does not stop the
						// remaining songs.
						new DefaultDAO(context).delete(Ring.class, "path=?", new String[]{musicInfo.path});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				 
				List<PlayList> playListList = PlaylistManager.getAllPlayList(context);
				for (PlayList playList : playListList) {
					PlaylistManager.delMusic(context, playList, removeMusicInfoList);
				}
				
				if (handler!=null&&result!=-1&&queryResult!=-1) {
					getMusicInfoFromSystemDB(context);
					Message message = handler.obtainMessage(0);
					message.sendToTarget();
				}
			
			} catch (Exception e) {
				// Any other exception ends the loop partway through, leaving earlier deletions in
				// place, and the handler is not told.
				e.printStackTrace();
			}
		}  	
	}
	public synchronized static void updateFromSystemDB(final Context context,final String path,final Handler mHandler) {		
		// Same flow as the full-scan overload, but only the given path is scanned.
		MediaUtil.scanMediaFile(context, path, new Handler(getThreadLooper()){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what==MediaUtil.MEDIA_SCANNER_FINISHED) {
					getMusicInfoFromSystemDB(context);
					if (mHandler!=null) {
						mHandler.sendEmptyMessage(0);
					}	
				}
			}
		});
	}	
	/**
	 * 从系统数据库里读取所有的媒体信息,
	 * 保存到音乐库中
	 * @param context
	 */
	private static void getMusicInfoFromSystemDB(Context context){
		// Converts every MediaStore audio row longer than 20000 ms. For example, a 15000 ms clip
		// is skipped and a 20001 ms track is kept.
		List<MediaUtil.MusicInfo> allMusicInfo = MediaUtil.getSystemMediaInfo(context, null, null, null);
		DefaultDAO defaultDAO = new DefaultDAO(context);
		List<MusicInfo> allMusicInfoTemp = new ArrayList<MusicInfo>(allMusicInfo.size());
		for (MediaUtil.MusicInfo mediaInfo : allMusicInfo) {
			if (mediaInfo.duration> MIN_MUSIC_TIME) {
				MusicInfo musicInfo = new MusicInfo();
				musicInfo.musicName = mediaInfo.name;
				musicInfo.album = mediaInfo.album;
				musicInfo.artist = "<unknown>".equals(mediaInfo.artist)?context.getString(R.string.unknown):mediaInfo.artist;
				musicInfo.path = mediaInfo.path;
				musicInfo.size = mediaInfo.size;
				musicInfo.pinyin = Pinyin4JUtil.converterToSpell(musicInfo.musicName);
				allMusicInfoTemp.add(musicInfo);
			}
		}
		// Upserts the whole batch against existing rows by path, updating only album, pinyin and
		// size on matches.
		defaultDAO.insertOrUpdateByField(allMusicInfoTemp, new String[]{"album","pinyin","size"}, "path=?",new String[]{"path"});
		// 更新数据库时，清空内存数据库
		clear();
	}
	/**
	 * 删除歌曲数据库信息，包括音乐库和系统库两部分
	 * @param context
	 * @param removeMusicInfoList
	 */
	private static void removeMusicFile(final Context context,
			final List<MusicInfo> removeMusicInfoList,final Handler handler,final boolean delFile) {
		// An empty or null list skips the dialog and reports a count of 0 right away.
		if (removeMusicInfoList!=null&&removeMusicInfoList.size()>0) {
			// 此处删除本地文件,需要给用户提示.增加ProgressDialog
			// 1.需要一个Dialog
			final DialogManager.MyDialog dialog = DialogManager.createDialog(context);
			dialog.setCancelable(false);
			SkinManager instence = SkinManager.getInstance();
			View view = instence.layoutInflate(context, R.layout.progressbar_horizontal);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			progressBar.setProgress(0);
			// The bar's maximum is the number of songs, and it advances by one per song processed.
			progressBar.setMax(removeMusicInfoList.size());
			final TextView txtInfo = (TextView) view.findViewById(R.id.txtInfo);
			txtInfo.setText(String.format("(%d/%d)", 0,removeMusicInfoList.size()));
			instence.setStyle(txtInfo, "TEXT_2");
			dialog.setContentView(view);
			dialog.setTitle(context.getString(R.string.deleteing_local_songs));
			dialog.show();
			// 更新界面所用的Handler
			final Handler dlgHandler = new Handler(Looper.getMainLooper()){
				public void handleMessage(Message msg) {
					progressBar.setProgress(msg.arg1);
					txtInfo.setText(String.format("(%d/%d)", msg.arg1,
							msg.arg2));
					if (msg.what == 1) {
						dialog.cancel();
					}
				}
			} ; 
			// 2.在子线程中删除文件，并通知更新
			new Handler(getThreadLooper()) {
				public void handleMessage(android.os.Message msg) {
					DefaultDAO defaultDAO = new DefaultDAO(context);
					// 如果是正在播放的本地歌曲，需要停止，并切换到下一首
					PlayModel mPlayModel = ImusicApplication.getInstence().getPlayModel();
					// MOTO 品牌及列表中的机型不从系统媒体库删除记录
					PhoneUtil instence = PhoneUtil.getInstance(context);
					String[] delSysDBFullPhoneNames = context.getResources().getStringArray(R.array.del_sysDB_del_file);
					List<String> delSysDBPhoneNames =Arrays.asList( delSysDBFullPhoneNames);
					// MediaStore rows are kept when the brand is MOTO, ignoring case, or when the
					// phone UA is listed in the del_sysDB_del_file resource array. App-table rows
					// are deleted in every case.
					boolean isDelSysDB = !"MOTO".equalsIgnoreCase(instence.geteBrand())
							&& !delSysDBPhoneNames.contains(instence.getPhoneUA());
					
					
					int deleteNum = 0;// 删除的个数
					for (MusicInfo musicInfo : removeMusicInfoList) {
						// A deleted song that is the current local track (musicType 1) stops
						// playback. The next local track is then chosen on the main thread.
						if (mPlayModel != null
								&& mPlayModel.musicType == 1
								&& musicInfo.path
								.equals(mPlayModel.musicUrl)) {
							ImusicApplication.getInstence()
									.stopPlayMusic(true);
							// 播放下一首(本地)
							{
								new Handler(Looper.getMainLooper())
								{
									@Override
									public void handleMessage(
											Message msg) {
										// 播放下一首
										PlayModel nextPlayModel = PlayInfoManager
												.getInstence(context)
												.getNextPlayInfo(true, false);
										if (nextPlayModel != null) {
											nextPlayModel.isPlaying = true;
											try {
												DefaultDAO dbDAO = new DefaultDAO(
														context);
												// Writes isPlaying from a fresh PlayModel to every
												// row except the next track, then upserts the next
												// track by URL, so only it ends up marked as
												// playing.
												dbDAO.update(
														new PlayModel(),
														new String[] { "isPlaying" },
														"id<>?",
														new String[] { String
																.valueOf(nextPlayModel.id) });
												if (nextPlayModel.musicType == 1
														&& !TextUtils
														.isEmpty(nextPlayModel.musicUrl)) {
													dbDAO.insertOrUpdate(
															nextPlayModel,
															new String[] { "isPlaying" },
															"musicUrl=? and musicType=1",
																	new String[] { nextPlayModel.musicUrl });
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											// The new current model is set even if the database
											// writes above threw.
											ImusicApplication.getInstence().setPlayModel(nextPlayModel);
										}
									}
								}.sendEmptyMessage(0);
							}
						}
						defaultDAO
						.delete(MusicInfo.class,
								"path=?",
								new String[] { musicInfo.path });
						if (isDelSysDB) {
							context.getContentResolver().delete(
									MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
									"_data=?",
									new String[] { musicInfo.path });
						}
						deleteNum++;
						// 是否同时删除本地文件
						if (delFile) {
							// Lyrics and the matching folder are removed only after the audio file
							// is deleted. For example, "/sdcard/Music/song.mp3" also removes
							// "/sdcard/Music/song.lrc" and any directory "/sdcard/Music/song". A
							// path with no dot makes substring throw, and the catch keeps the loop
							// going.
							if (FileUtil.deleteFile(musicInfo.path)) {
								// 文件删除成功才删除歌词,无论歌词是否删除成功
								try {
									// 同时删除歌词
									String patthStr = musicInfo.path
											.substring(0,
													musicInfo.path
													.lastIndexOf("."));
									FileUtil
									.deleteFile(patthStr
											+ ".lrc");
									// 同时删除文件夹
									File file = new File(patthStr);
									if (file.exists())
										FileUtil.removeDir(file);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// One progress update per song, sent whether or not a file was actually
						// deleted.
						dlgHandler.obtainMessage(0, deleteNum, removeMusicInfoList.size()).sendToTarget();
						// 如果是通过音乐库删除的音乐文件，需要把相关铃声数据表的数据删除
						try {
							new DefaultDAO(context).delete(Ring.class, "path=?", new String[]{musicInfo.path});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// 歌单信息表删除
					List<PlayList> playListList = PlaylistManager.getAllPlayList(context);
					for (PlayList playList : playListList) {
						PlaylistManager.delMusic(context, playList, removeMusicInfoList);
					}
					if (handler != null) {
						// The caller's handler gets what=0 with arg1 set to the number of songs
						// processed. This is sent before the message that closes the dialog.
						Message message = handler.obtainMessage(0,
								deleteNum, 0);
						message.sendToTarget();
					}
					dlgHandler.obtainMessage(1, deleteNum, removeMusicInfoList.size()).sendToTarget();

				}
			}.sendEmptyMessage(0);

		}else {
			if (handler != null) {
				Message message = handler.obtainMessage(0, 0,
						0);
				message.sendToTarget();
			}
		}

	}
	
	/**
	 * 删除歌曲(列表中可包含歌曲、专辑、歌手、文件夹)
	 * @param context
	 * @param objList
	 * @param handler
	 * @param delFile
	 */
	public static synchronized void remove(final Context context,final List<?> objList,final Handler handler,final boolean delFile) {
		// Songs are flattened out of albums, artists and folders. Objects of any other type are
		// ignored, and an empty result still completes with a count of 0.
		if (objList!=null&&objList.size()>0) {
			final List<MusicInfo> removeMusicInfoList = new ArrayList<MusicInfo>(objList.size());
			for (Object obj : objList) {
				if (obj instanceof MusicInfo) {
					removeMusicInfoList.add((MusicInfo) obj);
				}else if (obj instanceof Album) {
					removeMusicInfoList.addAll(((Album) obj).musicInfoList);
				}else if (obj instanceof Artist) {
					removeMusicInfoList.addAll(((Artist) obj).musicInfoList);
				}else if (obj instanceof Folder) {
					removeMusicInfoList.addAll(((Folder) obj).musicInfoList);
				}
			}
			// 删除音乐数据库信息
			removeMusicFile(context, removeMusicInfoList,new Handler(){
				public void handleMessage(android.os.Message msg) {
					allMusicList.removeAll(removeMusicInfoList);
					updateWidthOutQuery(context);
					handler.sendEmptyMessage(0);
				}
			},delFile);        
		}
	}
	
	private static Looper getThreadLooper(){
		// The thread is created and started on first use. Every caller shown holds the class lock,
		// so only one thread is ever created. getLooper waits until the looper is ready.
		if (handlerThread == null) {
			handlerThread = new HandlerThread("musicInfoManager");
			handlerThread.start();
		}
		return handlerThread.getLooper();
	}
}
