package com.zenteza.crbtcool.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.model.MusicInfo;
import com.telmerex.model.MusicInfoManager;
import com.telmerex.model.PlayModel;
import com.telmerex.module.ModuleManager;
import com.telmerex.music.service.MusicPlayerService;
import com.telmerex.net.NetConfig;
import com.telmerex.view.ViewModuleProxy;
import com.zenteza.crbtcool.module.LoadRemoteModuleNetUtil;
import com.zenteza.crbtcool.service.InformationService;
import com.zenteza.crbtcool.ui.IMusicMainActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.myself.module.MyMusicRun;
import com.zenteza.crbtcool.ui.player.mainPlayer.MainPlayer;
import com.zenteza.stub.server.ImusicServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * 播放器测试共用：像 LoadingActivity 那样把服务器替身的地址交给 NetConfig（首个命令时自动登录）并注册模块类，
 * 打开主页 IMusicMainActivity（其中的 MainPlayer）；Robolectric 不会自己连上播放服务，这里登记 MusicPlayerService 供绑定，
 * 宿主的 MediaPlayer 给每个音源 10 秒。
 */
public final class PlayerRun {

	/** 宿主 MediaPlayer 给每个数据源的时长 */
	public static final int DURATION = 10000;

	/** 收到的 com.zenteza.brctcool.play.statechanged 的 state */
	public final List<Integer> states = new ArrayList<Integer>();
	public final ImusicApplication app;
	public final ImusicServer server;
	public final IMusicMainActivity activity;
	public final MainPlayer player;
	private final ActivityController<IMusicMainActivity> main;

	public PlayerRun(ImusicApplication app) throws Exception {
		this.app = app;
		server = new ImusicServer();
		server.start();
		app.getSharedPreferences("imusic_netConfig", 0).edit().putString("httpUrl", server.getHttpUrl()).commit();
		NetConfig.init(app);
		// 与 LoadingActivity.initModuleManager 相同的注册
		ModuleManager.registViewModuleProxy(app, ViewModuleProxy.class);
		ModuleManager.registNetUtil(app, LoadRemoteModuleNetUtil.class);
		MyMusicRun.mediaStore(app);
		// 手机应用装上时就有的权限：来电监听要它
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(DURATION, 0));
		MusicPlayerService service = Robolectric.buildService(MusicPlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class),
				service.onBind(null));
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getIntExtra("state", 0));
			}
		}, new IntentFilter("com.zenteza.brctcool.play.statechanged"));
		main = Robolectric.buildActivity(IMusicMainActivity.class).setup();
		activity = main.get();
		player = app.getMainPlayer();
	}

	/** SD 卡上两首歌（25 秒，够得上音乐库的 20 秒下限），系统扫描后进音乐库 MusicInfo，按 LocalMusciSdcard 的方式排成播放队列，第一首在播 */
	public List<PlayModel> scanLocalSongs() throws Exception {
		MyMusicRun.song("Music/林晓雨/城市晨光/晨光.wav", 25);
		MyMusicRun.song("Music/陈远山/远山来信/远山.wav", 25);
		final boolean[] scanned = { false };
		MusicInfoManager.updateFromSystemDB(app, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				scanned[0] = true;
			}
		});
		waitFor("scanned", () -> scanned[0]);
		List<PlayModel> queue = new ArrayList<PlayModel>();
		for (MusicInfo info : new DefaultDAO(app).queryToModel(MusicInfo.class, true, null, null, "pinyin asc")) {
			PlayModel model = new PlayModel();
			model.musicName = info.musicName;
			model.songerName = info.artist;
			model.musicUrl = info.path;
			model.musicType = 1;
			model.isPlaying = queue.isEmpty();
			queue.add(model);
		}
		assertEquals(2, queue.size());
		return queue;
	}

	/** 系统替应用跑已启动的 InformationService 里取本地歌曲信息（歌词、图片）的任务 6；主页启动时的同步任务不在此测 */
	public void runLocalMusicInfoTasks() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (InformationService.class.getName().equals(intent.getComponent().getClassName())
					&& intent.getIntExtra("type", -1) == InformationService.TYPE_GET_LOCAL_MUSIC_INFO) {
				Robolectric.buildService(InformationService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** 像退出时那样停掉播放，关掉主页和服务器替身 */
	public void close() {
		app.stopPlayMusic(true);
		main.pause().stop().destroy();
		server.stop();
	}

	/** 打开 from 刚启动的 Activity */
	public static Activity open(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("an activity was started", intent != null);
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** 在最后弹出的列表对话框（DialogManager.showListDialog）里点显示 text 的一项 */
	public static void choose(String text) {
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (text.equals(((TextView) ((ViewGroup) item).getChildAt(0)).getText().toString())) {
				list.performItemClick(item, i, i);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	private static ListView find(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** 跑主线程消息直到条件成立（至多 10 秒真实时间），时钟每步走 step 毫秒 */
	public static void waitFor(String what, long step, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		}
		assertTrue(what, done.call());
	}

	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		waitFor(what, 0, done);
	}
}
