package com.zenteza.crbtcool.ui.myself.module;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerex.imusic.service.ShortcutService;
import com.telmerex.net.NetConfig;
import com.zenteza.crbtcool.service.InformationService;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.stub.server.ImusicServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** 我的音乐各页测试共用：服务器替身、按应用的方式打开页面、跑 InformationService、系统媒体库与扫描器的替身 */
public final class MyMusicRun {

	private MyMusicRun() {
	}

	/** 启动服务器替身，像 LoadingActivity 那样把 httpUrl 交给 NetConfig（首个命令时自动登录） */
	public static ImusicServer server(ImusicApplication app) throws IOException {
		ImusicServer server = new ImusicServer();
		server.start();
		app.getSharedPreferences("imusic_netConfig", 0).edit().putString("httpUrl", server.getHttpUrl()).commit();
		NetConfig.init(app);
		NetConfig.setConfig("isAuthenticated", false, false);
		return server;
	}

	/** 跑主线程消息直到条件成立（至多 10 秒） */
	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue(what, done.call());
	}

	/** 没有可等的标志时，让后台应答落地（跑半秒主线程消息） */
	public static void settle() throws Exception {
		long end = System.currentTimeMillis() + 500;
		waitFor("settle", () -> System.currentTimeMillis() > end);
	}

	/** 我的音乐页的磁贴：交给 ShortcutService 路由，再打开它启动的页面 */
	public static <T extends Activity> ActivityController<T> tile(Activity host, String value) {
		ShortcutService.ShortcutInfo info = new ShortcutService.ShortcutInfo();
		info.value = value;
		ShortcutService.getInstance(host).handleShortcutValue(host, info);
		return launch(host);
	}

	/** 打开 from 刚启动的 Activity（MainActivity 或 EmptyActivity） */
	public static <T extends Activity> T next(Activity from) {
		return MyMusicRun.<T>launch(from).get();
	}

	/** 同 next，返回其控制器 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> launch(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("an activity was started", intent != null);
		try {
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** 点 ActionBar 菜单里标题为 title 的项（先像系统那样让页面建好菜单；按编号分派的菜单用 clickMenuItem） */
	public static void menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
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
		while ((intent = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService()) != null) {
			if (InformationService.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(InformationService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** 点列表第 position 项（用它显示出来的那个视图） */
	public static void clickItem(ListView list, int position) {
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
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			V v = first(((ViewGroup) root).getChildAt(i), type);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** 在 SD 卡上写一段 8kHz 8 位单声道的 WAV，时长 seconds 秒 */
	public static File song(String path, int seconds) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		int n = 8000 * seconds;
		FileOutputStream out = new FileOutputStream(file);
		int[] header = { 0x46464952, 36 + n, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 8000, 0x00080001, 0x61746164, n };
		for (int h : header) {
			out.write(new byte[] { (byte) h, (byte) (h >> 8), (byte) (h >> 16), (byte) (h >> 24) });
		}
		out.write(new byte[n]);
		out.close();
		return file;
	}

	/** 插上 SD 卡，安装媒体库替身（content://media）和扫描器替身 */
	public static void mediaStore(Context context) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		context.getApplicationContext().registerReceiver(new Scanner(), filter);
	}

	/** 系统开机扫一遍 SD 卡 */
	public static void scan(Context context) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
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
			scan(context, new File(intent.getData().getPath()));
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, root));
		}

		private void scan(Context context, File file) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					scan(context, child);
				}
			} else if (file.getName().endsWith(".wav")) {
				String path = file.getAbsolutePath();
				context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] { path });
				ContentValues values = new ContentValues();
				values.put("_data", path);
				values.put("title", file.getName().replace(".wav", ""));
				values.put("album", file.getParentFile().getName());
				values.put("artist", file.getParentFile().getParentFile().getName());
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
			db = SQLiteDatabase.create(null);
			db.execSQL("create table audio (_id integer primary key autoincrement, title text, artist text, album text,"
					+ " _data text, duration integer, _size integer, mime_type text, is_ringtone integer default 0)");
			return true;
		}

		private boolean isAudio(Uri uri) {
			return uri.getPath().startsWith("/external/audio/media");
		}

		private String where(Uri uri, String selection) {
			String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
			return id == null ? selection : "_id=" + id + (selection == null ? "" : " and (" + selection + ")");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return isAudio(uri) ? db.query("audio", projection, where(uri, selection), args, null, null, sortOrder) : null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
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
			String path = c.moveToFirst() ? c.getString(0) : "";
			c.close();
			return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}
}
