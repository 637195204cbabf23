/*
 * Tests the local-songs page against a faked media store and song files made by TestSupport. A
 * scan lists three of four files sorted by pinyin spelling, leaving out 提示音, which was created
 * with 2 instead of 25. The artist view jumps by its letter index, search filters within one
 * artist, and the album and folder views group by directory. Editing deletes a chosen song
 * together with its file, and scanning with storage removed gives a toast. open() must run after
 * the test's data is in place.
 */
package com.zenteza.crbtcool.ui.myself.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.Pinyin4JUtil;
import com.telmerex.model.MusicInfo;
import com.telmerex.model.MusicInfoManager;
import com.telmerex.net.NetConfig;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.MainActivity;
import com.zenteza.crbtcool.ui.TestSupport;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 本地歌曲：扫描 SD 卡入库，按歌曲/歌手/专辑/文件夹列出，拼音索引 */
@RunWith(RobolectricTestRunner.class)
public class LocalMusciSdcardTest {

	/**
	 * These fields are set per test: app in setUp, the rest by open().
	 */
	private ImusicApplication app;
	private MainActivity activity;
	private LocalMusciSdcard page;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		app = (ImusicApplication) RuntimeEnvironment.getApplication();
		// NetConfig and the media store are prepared before any page opens.
		NetConfig.init(app);
		TestSupport.mediaStore(app);
	}

	/** 从“本地歌曲”磁贴打开（Robolectric 同步通知观察者，所以库里的数据要在打开前备好） */
	private void open() {
		// Refreshes the in-memory song list from the database the test has filled.
		MusicInfoManager.update(app);
		activity = TestSupport.<MainActivity>tile(Robolectric.setupActivity(SherlockFragmentActivity.class), "sys://localMusic").get();
		// The local-songs fragment sits in the fmMiniOther container of the opened MainActivity.
		page = (LocalMusciSdcard) activity.getSupportFragmentManager().findFragmentById(R.id.fmMiniOther);
		list = (ListView) page.getView().findViewById(R.id.lvMusic);
	}

	/**
	 * Title text of a freshly built row; in artist, album and folder views it holds the group
	 * name.
	 */
	private String name(int position) {
		View item = list.getAdapter().getView(position, null, list);
		return ((TextView) item.findViewById(R.id.txtMusicName)).getText().toString();
	}

	@Test
	public void scanListsSongsFromSdCardIndexedByPinyin() throws Exception {
		TestSupport.song("Music/林晓雨/城市晨光/雨巷.wav", 25);
		TestSupport.song("Music/林晓雨/城市晨光/晨光.wav", 25);
		TestSupport.song("Music/陈远山/远山来信/远山.wav", 25);
		TestSupport.song("Music/陈远山/远山来信/提示音.wav", 2);
		open();
		// Nothing has been scanned yet, so the page shows its empty hint.
		TestSupport.waitFor("empty hint", () -> page.getView().findViewById(R.id.hintText).isShown());

		shadowOf(activity).clickMenuItem(2); // 扫描
		// Three rows ordered by full pinyin: chenguang, yuanshan, yuxiang, so 远山 comes before 雨巷.
		TestSupport.waitFor("scanned", () -> list.isShown() && list.getAdapter().getCount() == 3);
		assertEquals("晨光", name(0));
		assertEquals("远山", name(1));
		assertEquals("雨巷", name(2));
		assertEquals("歌曲扫描完成", ShadowToast.getTextOfLatestToast());

		// 歌手列表带拼音索引：按 L 跳到“林晓雨”，点进去是她的两首歌
		page.onNavigationItemSelected(LocalMusciSdcard.NAVIGATE_ARTIST, 0);
		// Two artists, with 林晓雨 in row 1.
		TestSupport.waitFor("artists", () -> list.getAdapter().getCount() == 2 && "林晓雨".equals(name(1)));
		View index = page.getView().findViewById(R.id.localMusicNavigate);
		assertTrue(index.isShown());
		// The index strip is split into 27 equal cells, and 12.5 cells down is the middle of cell
		// 12; a 540-pixel strip gives y = 540 * 12.5 / 27 = 250.
		float y = index.getHeight() * 12.5f / 27; // 第 12 格是 L
		index.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
		// Touching L selects row 1, 林晓雨.
		assertEquals(1, list.getSelectedItemPosition());
		TestSupport.clickItem(list, 1);
		// Opening an artist lists her two songs and hides the letter index.
		TestSupport.waitFor("artist songs", () -> list.getAdapter().getCount() == 2 && "晨光".equals(name(0)) && !index.isShown());
		// 在她的歌里搜歌名：只筛这两首，清空后两首都还在
		EditText search = (EditText) ReflectionHelpers.<MenuItem>getField(page, "miSearch").getActionView();
		search.setText("晨");
		TestSupport.waitFor("searched", () -> list.getAdapter().getCount() == 1 && "晨光".equals(name(0)));
		search.setText("");
		// Clearing restores both of this artist's songs, not all three.
		TestSupport.waitFor("search cleared", () -> list.getAdapter().getCount() == 2);

		// The album and folder views each show two groups, with 城市晨光 first.
		page.onNavigationItemSelected(LocalMusciSdcard.NAVIGATE_ALBUM, 0);
		TestSupport.waitFor("albums", () -> list.getAdapter().getCount() == 2 && "城市晨光".equals(name(0)));
		page.onNavigationItemSelected(LocalMusciSdcard.NAVIGATE_FOLDER, 0);
		TestSupport.waitFor("folders", () -> list.getAdapter().getCount() == 2 && "城市晨光".equals(name(0)));
	}

	@Test
	public void editDeletesSelectedSongWithItsFile() throws Exception {
		// These rows go straight into the database without a scan, carrying the pinyin spelling
		// the list sorts by.
		File keep = TestSupport.song("Music/林晓雨/城市晨光/雨巷.wav", 25);
		File gone = TestSupport.song("Music/林晓雨/城市晨光/晨光.wav", 25);
		for (File f : new File[] { keep, gone }) {
			MusicInfo info = new MusicInfo();
			info.musicName = f.getName().replace(".wav", "");
			info.artist = "林晓雨";
			info.path = f.getAbsolutePath();
			info.pinyin = Pinyin4JUtil.converterToSpell(info.musicName);
			new DefaultDAO(app).insert(info);
		}
		open();
		TestSupport.waitFor("listed", () -> list.isShown() && list.getAdapter().getCount() == 2);

		shadowOf(activity).clickMenuItem(1); // 编辑
		EmptyActivity edit = TestSupport.next(activity);
		ListView editList = (ListView) edit.findViewById(R.id.playlist);
		TestSupport.clickItem(editList, 0); // 晨光
		edit.findViewById(R.id.btnPlaylistEditDel).performClick();
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.remove_musicinfo_dialog_checkbox)).setChecked(true);
		// The dialog checkbox was ticked before confirming, and the test checks below that 晨光.wav
		// is deleted while 雨巷.wav stays.
		TestSupport.click("确定");
		TestSupport.waitFor("deleted", edit::isFinishing);

		assertFalse(gone.exists());
		assertTrue(keep.exists());
		// Both the database and MusicInfoManager's list drop to one song.
		assertEquals(1, new DefaultDAO(app).queryToModel(MusicInfo.class, true, null, null, null).size());
		assertEquals(1, MusicInfoManager.getAllMusicInfo(app).size());
	}

	@Test
	public void scanWithoutSdCardAsksForOne() {
		open();
		// Storage is marked removed after the page opens, so only the scan action sees it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(activity).clickMenuItem(2); // 扫描
		assertEquals("请插入SD卡", ShadowToast.getTextOfLatestToast());
	}
}
