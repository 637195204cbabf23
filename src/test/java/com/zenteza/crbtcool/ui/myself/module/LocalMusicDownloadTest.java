/*
 * Tests song download against the stub server. A free song is saved with its lyric and two
 * pictures under crbtcool/music on external storage. It is recorded as a finished DownloadInfo row
 * plus a MusicInfo row, shows on the downloads page, and is then deleted from its item menu. A
 * paid song stops at the purchase dialog when billing answers unpaid and leaves no row. setUp
 * starts the server, fakes the media store and creates the host activity.
 */
package com.zenteza.crbtcool.ui.myself.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.model.DownloadInfo;
import com.telmerex.model.MusicInfo;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.MainActivity;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.stub.server.ImusicServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 下载歌曲：get_ring 取下载地址，存歌曲、歌词、图片并入库；收费歌曲先走购买对话框（计费替身答“未付款”） */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicDownloadTest {

	private ImusicApplication app;
	private ImusicServer server;
	/**
	 * Host activity passed to downloadMusic.
	 */
	private Activity player;

	@Before
	public void setUp() throws Exception {
		app = (ImusicApplication) RuntimeEnvironment.getApplication();
		server = TestSupport.server(app);
		TestSupport.mediaStore(app);
		player = Robolectric.setupActivity(SherlockFragmentActivity.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds the DownloadInfo that downloadMusic takes: id, a resource type of 5, title and
	 * artist.
	 */
	private static DownloadInfo song(long resId, String name, String artist) {
		DownloadInfo info = new DownloadInfo();
		info.resID = resId;
		info.resType = 5;
		info.musicName = name;
		info.artist = artist;
		return info;
	}

	/**
	 * Download rows for one resource id, used to poll for the finished state and to check
	 * deletion.
	 */
	private List<DownloadInfo> rows(long resId) {
		return new DefaultDAO(app).queryToModel(DownloadInfo.class, true, "resID=?", new String[] { String.valueOf(resId) }, null);
	}

	/**
	 * Local-song rows whose path is this file; the list is non-empty once the download is
	 * registered as a local song.
	 */
	private List<MusicInfo> local(File file) {
		return new DefaultDAO(app).queryToModel(MusicInfo.class, true, "path=?", new String[] { file.getAbsolutePath() }, null);
	}

	@Test
	public void freeSongIsDownloadedWithLyricPicturesAndRows() throws Exception {
		ActivityController<MainActivity> downloads = TestSupport.tile(player, "sys://downloadMusic");
		final ListView list = (ListView) downloads.get().findViewById(R.id.playlist);
		// Nothing is downloaded yet, so the list is hidden.
		assertFalse(list.isShown());

		LocalMusicDownload.downloadMusic(player, song(101, "晨光", "林晓雨"));
		// Files are named title-artist under crbtcool/music, and the pictures go into a folder
		// with the same base name.
		File dir = new File(Environment.getExternalStorageDirectory(), "crbtcool/music");
		final File mp3 = new File(dir, "晨光-林晓雨.mp3");
		final File pics = new File(dir, "晨光-林晓雨");
		// Waits for all four conditions: one row in STATE_END, a MusicInfo row for the mp3, the
		// pictures folder existing (list() returns null until it does), and exactly two pictures
		// in it.
		TestSupport.waitFor("downloaded", () -> rows(101).size() == 1 && rows(101).get(0).state == LocalMusicDownload.STATE_END
				&& !local(mp3).isEmpty() && pics.list() != null && pics.list().length == 2);
		assertEquals("歌曲已加入下载队列，请至我的下载中查看", ShadowToast.getTextOfLatestToast());
		assertEquals(mp3.getAbsolutePath(), rows(101).get(0).savePath);
		// The saved file must have exactly the length the test expects.
		assertEquals(8 * 8000 + 44, mp3.length());
		assertTrue(new String(Files.readAllBytes(new File(dir, "晨光-林晓雨.lrc").toPath()), "UTF-8").contains("推开窗"));
		assertTrue(local(mp3).get(0).fromIMusic);

		// The new row appears after a pause/resume cycle of the page.
		downloads.pause().resume();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("林晓雨", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtArtist)).getText().toString());

		// 菜单“删除此歌曲”：删掉记录与文件，回到页面后列表里也没有了
		list.getAdapter().getView(0, null, list).findViewById(R.id.imgMenu).performClick();
		TestSupport.waitFor("menu", 100, () -> ShadowDialog.getLatestDialog() != null);
		TestSupport.choose("删除此歌曲");
		TestSupport.click("确定");
		assertEquals("歌曲删除成功", ShadowToast.getTextOfLatestToast());
		// Deleting removes both the record and the mp3 file.
		assertTrue(rows(101).isEmpty() && !mp3.exists());
		downloads.pause().resume();
		assertFalse(list.isShown());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void paidSongStopsAtTheUnpaidPurchaseDialog() throws Exception {
		// The test expects resource 102 to open the purchase dialog instead of starting a
		// download.
		LocalMusicDownload.downloadMusic(player, song(102, "雨巷", "林晓雨"));
		TestSupport.waitFor("purchase dialog", () -> ShadowDialog.getLatestDialog() != null
				&& TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认购买") != null);
		TestSupport.click("确认购买");
		TestSupport.waitFor("unpaid", () -> TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "支付未完成") != null);
		TestSupport.click("确定");
		// Lets pending work finish so that a late row insert would fail the check below.
		TestSupport.settle();
		assertTrue(rows(102).isEmpty());
	}
}
