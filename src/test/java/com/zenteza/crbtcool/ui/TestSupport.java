/*
 * Helpers shared by the UI tests, all static apart from the nested Scanner, MediaProvider and
 * PlayerScreen. startServer points NetConfig at a local ImusicServer; server and signIn build on
 * it, and splash, guide and main chain into the launch path from splash to main screen. The
 * waitFor variants, run and settle poll a condition while running main-looper tasks and sleeping
 * in real time, so background threads and the simulated clock both make progress. launch, next and
 * tile build whichever activity an earlier one started, and find, first, choose and click search
 * view trees depth-first. Scanner writes WAV rows into MediaProvider's in-memory table, and
 * openLifeTab keeps the main screen in the static mainScreen until tearDown closes it.
 */
package com.zenteza.crbtcool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.view.webview.DroidGap;
import com.telmerex.imusic.net.UserAuthorizeService;
import com.telmerex.imusic.service.ShortcutService;
import com.telmerex.model.MusicInfo;
import com.telmerex.model.MusicInfoManager;
import com.telmerex.model.PlayModel;
import com.telmerex.module.ModuleManager;
import com.telmerex.module.db.dao.RegDao;
import com.telmerex.music.service.MusicPlayerService;
import com.telmerex.net.NetConfig;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdUserAuthorize;
import com.telmerex.view.ViewModuleProxy;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.module.LoadRemoteModuleNetUtil;
import com.zenteza.crbtcool.service.InformationService;
import com.zenteza.crbtcool.ui.myself.module.LocalMusicDownload;
import com.zenteza.crbtcool.ui.player.mainPlayer.MainPlayer;
import com.zenteza.stub.server.ImusicServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * 各测试共用：iMusic 服务器替身与 NetConfig、模块注册、播放服务绑定，像系统那样打开页面、跑 InformationService，
 * 按主线程消息或真实节奏等待，找视图、点按钮，系统媒体库与扫描器的替身，网页里的 DroidGap 与页面的加载，播放器测试的主页（PlayerScreen）。
 */
public final class TestSupport {

	/** openLifeTab 打开的主页，由 tearDown 关掉 */
	private static ActivityController<IMusicMainActivity> mainScreen;

	/**
	 * Holds no state of its own; only the static members and nested classes are used.
	 */
	private TestSupport() {
	}

	/** 启动服务器替身，像 LoadingActivity 那样把 httpUrl 交给 NetConfig */
	public static ImusicServer startServer(Context context) throws IOException {
		ImusicServer server = new ImusicServer();
		server.start();
		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so the URL is stored before
		// NetConfig.init reads the preferences.
		context.getSharedPreferences("imusic_netConfig", 0).edit().putString("httpUrl", server.getHttpUrl()).commit();
		NetConfig.init(context);
		return server;
	}

	/** 同 startServer，尚未登录（首个命令时自动登录）；先丢掉上一个测试留下的 ShortcutService 单例 */
	public static ImusicServer server(Application app) throws Exception {
		// Robolectric 每个测试换一个 Application，进程级单例却还留着上一个测试的
		Field shortcuts = ShortcutService.class.getDeclaredField("mInstance");
		shortcuts.setAccessible(true);
		shortcuts.set(null, null);
		ImusicServer server = startServer(app);
		// The flag is cleared only after startServer has run NetConfig.init.
		NetConfig.setConfig("isAuthenticated", false, false);
		return server;
	}

	/** 启动服务器替身，并像 LoadingActivity.initNetWork 那样登录，应答的 config 写入 NetConfig */
	public static ImusicServer signIn(final ImusicApplication app) throws Exception {
		ImusicServer server = startServer(app);
		final UserAuthorizeService service = new UserAuthorizeService();
		// A one-element array lets the anonymous handler set a flag that the waiting lambda reads.
		final boolean[] done = { false };
		NetworkManager.getInstance().connector(app, service.getCmdUserAuthorise(app), new QuietHandler(app) {
			@Override
			protected void networkEnd(Object response) {
				// The flag is set before the response is parsed, which is the same order the
				// sign-in in the splash follows.
				NetConfig.setConfig("isAuthenticated", true, false);
				service.parserCmdUserAuthorize(app, (CmdUserAuthorize) response);
				done[0] = true;
			}
		});
		// Step 0 runs only the main-looper tasks that are due now, so the simulated clock does not
		// move while the sign-in completes.
		assertTrue("signed in", waitFor(0, () -> done[0]));
		// The plugin download can only start when a net util is registered, so the wait happens
		// only after registerModules has run; PlayerScreen calls it first.
		if (ModuleManager.getNetUtil(app) != null) {
			serverPluginsInstalled(app);
		}
		return server;
	}

	/** 等登录时在后台下载安装服务器列出的插件包装完（否则它的线程会写进同一进程里下一个测试的库） */
	public static void serverPluginsInstalled(Context context) throws Exception {
		// Done once the registration store lists at least one entry under the internal plugin
		// path.
		waitFor("server plug-ins installed", 0, () -> !new RegDao(context).queryRegs("system/runtime/plugin/internal").isEmpty());
	}

	/** 停掉测试中开始的播放（与退出时一样）、关掉 openLifeTab 打开的主页和服务器替身，免得影响同一进程里后面的测试 */
	public static void tearDown(ImusicServer server) {
		// Playback is stopped before the activity is destroyed, as happens on exit.
		ImusicApplication.getInstence().stopPlayMusic(true);
		if (mainScreen != null) {
			// The lifecycle steps run in the order the system uses when the screen closes.
			mainScreen.pause().stop().destroy();
			mainScreen = null;
			// 主页把自己存进这个静态量；Robolectric 每个测试的数据目录不同，留着它后面的测试会把下载记录写进旧库
			LocalMusicDownload.imusicMainActivity = null;
		}
		server.stop();
	}

	/** 与 LoadingActivity.initModuleManager 相同的模块类注册 */
	public static void registerModules(Context context) {
		ModuleManager.registViewModuleProxy(context, ViewModuleProxy.class);
		ModuleManager.registNetUtil(context, LoadRemoteModuleNetUtil.class);
	}

	/** 注册模块类，打开主页并切到第 4 个标签“生活”，返回该标签的视图 */
	public static View openLifeTab() {
		registerModules(RuntimeEnvironment.getApplication());
		// setup runs create, start, resume and makes the window visible.
		mainScreen = Robolectric.buildActivity(IMusicMainActivity.class).setup();
		IMusicMainActivity activity = mainScreen.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
		// Index 3 is the fourth tab; the same index picks its title from mainTabTitles, and that
		// title is the tag the page carries.
		pager.setCurrentItem(3);
		// Idling lets the page change and any posted work run before the page is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return pager.findViewWithTag(activity.getResources().getStringArray(R.array.mainTabTitles)[3]);
	}

	/** Robolectric 不会自己连上播放服务：登记服务供绑定，并给所有音源 durationMillis 的时长，播放器才真正播放 */
	public static void connectPlayerService(Application app, int durationMillis) {
		// Every data source reports durationMillis; the second MediaInfo argument, the preparation
		// delay, is 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(durationMillis, 0));
		MusicPlayerService service = Robolectric.buildService(MusicPlayerService.class).create().get();
		// The service is created once, and its binder is returned for every bindService call to
		// that component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class), service.onBind(null));
	}

	/** 跑主线程消息直到条件成立（至多 10 秒） */
	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		// 1000 rounds with a 10 ms sleep cap the wait at about 10 seconds of real time; idle runs
		// due tasks without moving the clock.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(10);
		}
		// A final check reports the condition as it stands after the last round.
		assertTrue(what, done.call());
	}

	/** 等后台线程的结果（至多 10 秒真实时间），其间跑主线程消息，时钟每步走 step 毫秒；返回条件是否成立 */
	public static boolean waitFor(long step, Callable<Boolean> done) throws Exception {
		// The condition is checked before each sleep, so one that already holds returns at once;
		// with step 40 the clock can move up to 40 simulated seconds.
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		}
		// Returns false on timeout and leaves the assertion to the caller.
		return done.call();
	}

	/** 同 waitFor(step, done)，条件不成立即失败 */
	public static void waitFor(String what, long step, Callable<Boolean> done) throws Exception {
		assertTrue(what, waitFor(step, done));
	}

	/** 主线程的模拟时钟与后台线程（进度条、联网）按同样的节奏走，直到条件成立（至多 20 秒） */
	public static void run(String what, Callable<Boolean> until) throws Exception {
		boolean done = until.call();
		// 500 rounds of 40 ms simulated plus 40 ms slept keep the two clocks in step, for about 20
		// seconds at most.
		for (int i = 0; !done && i < 500; i++, done = until.call()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			Thread.sleep(40);
		}
		assertTrue(what, done);
	}

	/** 没有可等的标志时，让后台应答落地（跑半秒主线程消息） */
	public static void settle() throws Exception {
		long end = System.currentTimeMillis() + 500;
		// The condition turns true only after half a second of wall time, so the loop idles the
		// main looper about 50 times.
		waitFor("settle", () -> System.currentTimeMillis() > end);
	}

	/** 走完启动页，返回它启动的页面；登录成功时等服务器列出的插件包装完 */
	public static Intent splash(LoadingActivity splash) throws Exception {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent from the shadow's queue, so the lambda keeps
		// it in next[0] instead of reading it again.
		run("splash finished", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		// An offline start leaves the flag false, and then no plugin download is waited for.
		if (NetConfig.getBooleanConfig("isAuthenticated", false)) {
			serverPluginsInstalled(splash);
		}
		return next[0];
	}

	/** 首次启动的引导页：翻到最后一页点开始按钮，返回它打开的页面 */
	public static Intent guide(Intent next) throws Exception {
		// Fails here if the splash went straight to the main screen.
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		ViewPager pager = first(guide.getWindow().getDecorView(), ViewPager.class);
		// false jumps to the last page without a smooth scroll.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Pages are tagged with their Integer index, so the tag lookup finds the last page and its
		// first Button.
		first(pager.findViewWithTag(pager.getAdapter().getCount() - 1), Button.class).performClick();
		// 200 ms of simulated time lets delayed work after the click run before finishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(guide.isFinishing());
		return shadowOf(guide).getNextStartedActivity();
	}

	/** 像用户点了桌面图标：窗口处于触摸模式，没有哪个控件拿着键盘焦点（否则 MENU 键先被获焦的标签栏吃掉） */
	public static void touchLauncher() {
		// setInTouchMode is a static method on the window-manager shadow, reached through
		// ReflectionHelpers.
		ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode", ClassParameter.from(boolean.class, true));
	}

	/** 首次启动：从启动页经引导页进主页 */
	public static IMusicMainActivity main() throws Exception {
		touchLauncher();
		// The intent returned by guide becomes the main screen's launch intent, so it starts just
		// as the guide started it.
		return Robolectric.buildActivity(IMusicMainActivity.class, guide(splash(Robolectric.setupActivity(LoadingActivity.class))))
				.setup().get();
	}

	/** 我的音乐页的磁贴：交给 ShortcutService 路由，再打开它启动的页面 */
	public static <T extends Activity> ActivityController<T> tile(Activity host, String value) {
		ShortcutService.ShortcutInfo info = new ShortcutService.ShortcutInfo();
		info.value = value;
		// handleShortcutValue routes the value and starts an activity from host; launch then
		// asserts one was started.
		ShortcutService.getInstance(host).handleShortcutValue(host, info);
		return launch(host);
	}

	/** 打开 from 刚启动的 Activity */
	public static <T extends Activity> T next(Activity from) {
		return TestSupport.<T>launch(from).get();
	}

	/** 同 next，返回其控制器 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> launch(Activity from) {
		// Also removes the intent from the queue, so a second call sees the next started activity,
		// if any.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("an activity was started", intent != null);
		try {
			// The class is loaded by the name in the intent's component, and the activity is built
			// with the same intent so its extras reach it.
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		} catch (ClassNotFoundException e) {
			// Wrapping the checked exception lets callers skip a throws clause while still failing
			// the test.
			throw new AssertionError(e);
		}
	}

	/** 点 ActionBar 菜单里标题为 title 的项（先像系统那样让页面建好菜单；按编号分派的菜单用 clickMenuItem） */
	public static void menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		// Create, then prepare, in the order the system uses before a menu is shown.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// String.valueOf turns a null title into "null", so such items never match a real
			// title.
			if (title.equals(String.valueOf(item.getTitle()))) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				return;
			}
		}
		throw new AssertionError("menu item " + title);
	}

	/** 系统替应用跑已启动的 InformationService */
	public static void runServices(Context context) {
		Intent intent;
		// Drains the whole started-service queue; intents for other services are dropped.
		while ((intent = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService()) != null) {
			if (InformationService.class.getName().equals(intent.getComponent().getClassName())) {
				// startCommand passes flags 0 and startId 1.
				Robolectric.buildService(InformationService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** 点列表第 position 项（用它显示出来的那个视图） */
	public static void clickItem(ListView list, int position) {
		// Child indexes count from the first visible row; with row 3 first on screen, position 5
		// is child 2, and a null child falls back to a new adapter view.
		View item = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(item != null ? item : list.getAdapter().getView(position, null, list), position, position);
	}

	/** 最后弹出的对话框里文字为 text 的按钮 */
	public static void click(String text) {
		View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		assertTrue("button " + text, button != null);
		button.performClick();
	}

	/** 视图树里第一个显示 text 的 TextView / Button */
	public static View find(View root, String text) {
		// Pre-order search: the root is tested before its children, and text that is set but not
		// shown is skipped.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** 最后弹出的对话框里的输入框 */
	public static EditText dialogInput() {
		return first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
	}

	/** 视图树里第一个 type 类型的视图 */
	public static <V extends View> V first(View root, Class<V> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		// The ViewGroup test sits in the loop condition, so a leaf view simply ends without
		// iterating.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			V v = first(((ViewGroup) root).getChildAt(i), type);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** 在最后弹出的列表对话框（DialogManager.showListDialog）里点显示 text 的一项 */
	public static void choose(String text) {
		ListView list = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			// Each row must be a ViewGroup whose first child is a TextView; any other row layout
			// makes the casts throw.
			if (text.equals(((TextView) ((ViewGroup) item).getChildAt(0)).getText().toString())) {
				list.performItemClick(item, i, i);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** 视图里第一个 DroidGap 所含的页面 */
	public static ShadowWebView page(View root) {
		DroidGap droidGap = first(root, DroidGap.class);
		// The last child of the DroidGap is taken to be its WebView.
		return shadowOf((WebView) droidGap.getChildAt(droidGap.getChildCount() - 1));
	}

	/** Robolectric 的 WebView 不联网：像浏览器那样取回视图里 DroidGap 页面的地址，回调加载完成，返回取回的页面 */
	public static String browse(View root) throws IOException {
		ShadowWebView page = page(root);
		// With "\\A" as the delimiter the whole stream is read as one token, fetched from the
		// server over real HTTP.
		String html = new java.util.Scanner(new URL(page.getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
		// The client is called with a null view, so page-finished code that reads its view
		// argument would not work here.
		page.getWebViewClient().onPageFinished(null, page.getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		return html;
	}

	/** 页面里的 JS 拿到的 DroidGap 对象 */
	public static DroidGap bridge(View root) {
		return (DroidGap) page(root).getJavascriptInterface("DroidGap");
	}

	/** 在 SD 卡上写一段 8kHz 8 位单声道的 WAV，时长 seconds 秒 */
	public static File song(String path, int seconds) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		// One byte per sample at 8000 samples a second: 25 seconds give 200000 bytes.
		int n = 8000 * seconds;
		FileOutputStream out = new FileOutputStream(file);
		// Eleven 32-bit words make the 44-byte header; two of them are size fields computed from
		// n.
		int[] header = { 0x46464952, 36 + n, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 8000, 0x00080001, 0x61746164, n };
		for (int h : header) {
			// Each word is written little-endian, low byte first.
			out.write(new byte[] { (byte) h, (byte) (h >> 8), (byte) (h >> 16), (byte) (h >> 24) });
		}
		// The sample data is n zero bytes.
		out.write(new byte[n]);
		out.close();
		return file;
	}

	/** 插上 SD 卡，安装媒体库替身（content://media）和扫描器替身 */
	public static void mediaStore(Context context) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		// The broadcast carries a file URI, and a filter with no data scheme would not match an
		// intent that has data.
		filter.addDataScheme("file");
		context.getApplicationContext().registerReceiver(new Scanner(), filter);
	}

	/** 系统开机扫一遍 SD 卡 */
	public static void scan(Context context) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		// Idling delivers the broadcast, so the scan has run when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * 系统媒体扫描器的替身：收到 MEDIA_MOUNTED 扫整张 SD 卡，把 WAV 写进媒体库，
	 * 歌名取文件名，歌手、专辑取上两级目录名，时长由文件头算出；前后各发 SCANNER_STARTED / FINISHED。
	 */
	public static class Scanner extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Uri root = Uri.fromFile(Environment.getExternalStorageDirectory());
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, root));
			// The scan runs synchronously between the two broadcasts, starting from the path in
			// the intent's URI.
			scan(context, new File(intent.getData().getPath()));
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, root));
		}

		private void scan(Context context, File file) {
			// listFiles returns null for a plain file, which is how files and folders are told
			// apart.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					scan(context, child);
				}
			} else if (file.getName().endsWith(".wav")) {
				String path = file.getAbsolutePath();
				// Removing any row with the same path first keeps a rescan from adding duplicates.
				context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] { path });
				ContentValues values = new ContentValues();
				values.put("_data", path);
				values.put("title", file.getName().replace(".wav", ""));
				// For Music/A/B/c.wav the title is c, the album B and the artist A.
				values.put("album", file.getParentFile().getName());
				values.put("artist", file.getParentFile().getParentFile().getName());
				// The 44-byte header is removed and 8 bytes make a millisecond: a 25-second file
				// of 200044 bytes gives 25000.
				values.put("duration", (file.length() - 44) / 8);
				values.put("_size", file.length());
				values.put("mime_type", "audio/x-wav");
				context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
	}

	/** 系统媒体库 content://media/external/audio/media 的替身 */
	public static class MediaProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so its rows last only as long as this
			// provider.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table audio (_id integer primary key autoincrement, title text, artist text, album text,"
					+ " _data text, duration integer, _size integer, mime_type text, is_ringtone integer default 0)");
			return true;
		}

		private boolean isAudio(Uri uri) {
			return uri.getPath().startsWith("/external/audio/media");
		}

		private String where(Uri uri, String selection) {
			// A path with more than three segments ends in a row id, so external/audio/media/7
			// with selection s becomes "_id=7 and (s)".
			String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
			return id == null ? selection : "_id=" + id + (selection == null ? "" : " and (" + selection + ")");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return isAudio(uri) ? db.query("audio", projection, where(uri, selection), args, null, null, sortOrder) : null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The row goes in whatever the uri is; the returned URI ends with the new row id,
			// which is -1 if the insert failed.
			return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(db.insert("audio", null, values)));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return isAudio(uri) ? db.update("audio", values, where(uri, selection), args) : 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return isAudio(uri) ? db.delete("audio", where(uri, selection), args) : 0;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/x-wav";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			Cursor c = query(uri, new String[] { "_data" }, null, null, null);
			// With no matching row the path is empty, and opening it throws FileNotFoundException.
			String path = c.moveToFirst() ? c.getString(0) : "";
			c.close();
			return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/**
	 * 播放器测试的主页（JUnit 规则）：像 LoadingActivity 那样注册模块类、装上内置插件包（在线、搜索页签的模块）、登录服务器替身，
	 * 装上媒体库替身，打开主页 IMusicMainActivity（其中的 MainPlayer）；登记 MusicPlayerService 供绑定，宿主的 MediaPlayer 给每个音源 10 秒。
	 * 测试后像退出时那样停掉播放，关掉主页和服务器替身。
	 */
	public static class PlayerScreen extends ExternalResource {

		/** 宿主 MediaPlayer 给每个数据源的时长 */
		public static final int DURATION = 10000;

		/** 收到的 com.zenteza.brctcool.play.statechanged 的 state */
		public final List<Integer> states = new ArrayList<Integer>();
		public ImusicApplication app;
		public ImusicServer server;
		public IMusicMainActivity activity;
		public MainPlayer player;
		private ActivityController<IMusicMainActivity> main;

		@Override
		protected void before() throws Throwable {
			app = (ImusicApplication) RuntimeEnvironment.getApplication();
			registerModules(app);
			// The asset plugin is installed before signIn, which then waits for the plugins the
			// server lists.
			ModuleManager.parseAssetPackage(app, "plugins/stub-plugin.apk");
			server = signIn(app);
			mediaStore(app);
			// 手机应用装上时就有的权限：来电监听要它
			shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			connectPlayerService(app, DURATION);
			app.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A broadcast without "state" is recorded as 0.
					states.add(intent.getIntExtra("state", 0));
				}
			}, new IntentFilter("com.zenteza.brctcool.play.statechanged"));
			main = Robolectric.buildActivity(IMusicMainActivity.class).setup();
			activity = main.get();
			// The application's player is read after the main screen has been set up.
			player = app.getMainPlayer();
		}

		@Override
		protected void after() {
			// Cleanup stops playback first, then closes the screen, then the server, as in
			// TestSupport.tearDown.
			app.stopPlayMusic(true);
			main.pause().stop().destroy();
			server.stop();
		}

		/** SD 卡上两首歌（25 秒，够得上音乐库的 20 秒下限），系统扫描后进音乐库 MusicInfo，按 LocalMusciSdcard 的方式排成播放队列，第一首在播 */
		public List<PlayModel> scanLocalSongs() throws Exception {
			song("Music/林晓雨/城市晨光/晨光.wav", 25);
			song("Music/陈远山/远山来信/远山.wav", 25);
			// The handler runs on the main looper, and any message it gets counts as the scan
			// being done.
			final boolean[] scanned = { false };
			MusicInfoManager.updateFromSystemDB(app, new Handler(Looper.getMainLooper()) {
				public void handleMessage(Message msg) {
					scanned[0] = true;
				}
			});
			waitFor("scanned", 0, () -> scanned[0]);
			List<PlayModel> queue = new ArrayList<PlayModel>();
			// Rows come sorted by pinyin ascending, which fixes the queue order.
			for (MusicInfo info : new DefaultDAO(app).queryToModel(MusicInfo.class, true, null, null, "pinyin asc")) {
				PlayModel model = new PlayModel();
				model.musicName = info.musicName;
				model.songerName = info.artist;
				model.musicUrl = info.path;
				model.musicType = 1;
				// Only the first model is marked as playing.
				model.isPlaying = queue.isEmpty();
				queue.add(model);
			}
			// Exactly the two files written above must have reached the music library.
			assertEquals(2, queue.size());
			return queue;
		}

		/** 系统替应用跑已启动的 InformationService 里取本地歌曲信息（歌词、图片）的任务 6；主页启动时的同步任务不在此测 */
		public void runLocalMusicInfoTasks() {
			Intent intent;
			// Drains the queue; every other started service or task type is dropped without
			// running.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (InformationService.class.getName().equals(intent.getComponent().getClassName())
						&& intent.getIntExtra("type", -1) == InformationService.TYPE_GET_LOCAL_MUSIC_INFO) {
					Robolectric.buildService(InformationService.class, intent).create().startCommand(0, 1);
				}
			}
		}
	}
}
