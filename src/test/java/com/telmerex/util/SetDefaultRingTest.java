/*
 * Uses the PlayerScreen rule for the application, an activity and a scan of local songs. It calls
 * ServiceManager.setDefaultRing with a main-looper handler that records each msg.what. A code of 0
 * comes with the success toast; a code of 1 comes with the file-missing toast. On success the test
 * also checks the stored Ring row and the media-store row that the default ringtone URI points to.
 */
package com.telmerex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.model.PlayModel;
import com.telmerex.model.Ring;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.TestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 设为铃声（ServiceManager.setDefaultRing）：本地歌曲直接用其文件，存 Ring 记录，在媒体库里标为铃声并设为手机铃声；在线歌曲的下载路径见 MusicImageAndLyricTest */
@RunWith(RobolectricTestRunner.class)
public class SetDefaultRingTest {

	@Rule
	public final TestSupport.PlayerScreen run = new TestSupport.PlayerScreen();
	/**
	 * Holds the result codes sent to handler, in arrival order; the tests only read the first one.
	 */
	private final List<Integer> results = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			results.add(msg.what);
		}
	};

	@Test
	public void localSongIsStoredAsARingAndSetAsThePhoneRingtone() throws Exception {
		PlayModel song = run.scanLocalSongs().get(0);
		ServiceManager.getInstance().setDefaultRing(run.activity, song, handler);
		// setDefaultRing answers asynchronously, so the test polls until the first code arrives.
		TestSupport.waitFor("ring set", 0, () -> !results.isEmpty());
		assertEquals(0, (int) results.get(0));
		assertEquals(run.app.getString(R.string.setting_vibratering_succ), ShadowToast.getTextOfLatestToast());

		// Reads the stored Ring rows; the first row must carry the song's file path and name.
		Ring saved = new DefaultDAO(run.app).queryToModel(Ring.class, true, null, null, null).get(0);
		assertEquals(song.musicUrl, saved.path);
		assertEquals("晨光", saved.musicName);
		// 系统媒体库里扫描到的那一行被标为铃声并设为手机的默认铃声
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(run.app, RingtoneManager.TYPE_RINGTONE);
		// Queries the media-store row behind the default ringtone URI; its path must be the song
		// file and its is_ringtone flag must be 1.
		Cursor c = run.app.getContentResolver().query(ringtone, new String[] { "_data", "is_ringtone" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(song.musicUrl, c.getString(0));
		assertEquals(1, c.getInt(1));
		c.close();
	}

	@Test
	public void missingLocalFileIsNotSet() throws Exception {
		PlayModel song = new PlayModel();
		song.musicType = 1;
		song.musicName = "远山";
		// The path is built under external storage but no file is ever written there, so
		// setDefaultRing must report it as missing.
		song.musicUrl = new File(Environment.getExternalStorageDirectory(), "Music/远山.wav").getPath();
		ServiceManager.getInstance().setDefaultRing(run.activity, song, handler);
		TestSupport.waitFor("answered", 0, () -> !results.isEmpty());
		assertEquals(1, (int) results.get(0));
		assertEquals(run.app.getString(R.string.vibratering_file_not_exist), ShadowToast.getTextOfLatestToast());
	}
}
