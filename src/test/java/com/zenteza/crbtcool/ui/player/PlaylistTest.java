/*
 * Tests the play-queue screen opened from the mini player and the queue edit screen. setUp plays
 * the scanned local queue, waits for playback, taps the mini player, and keeps the next started
 * activity and its list. Each test therefore starts with two queued songs and the first one
 * playing. One test plays a song by tapping its row and removes another through the row menu. The
 * other removes the playing song in the edit screen and checks the stored queue and the player
 * status.
 */
package com.zenteza.crbtcool.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerex.model.PlayModel;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.crbtcool.ui.player.db.PlayInfoManager;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 播放队列页（点迷你播放条打开的 PlaylistFragment）与队列编辑页 PlaylistEdit */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	@Rule
	public final TestSupport.PlayerScreen run = new TestSupport.PlayerScreen();
	/**
	 * Shared by both tests and filled in setUp before each one.
	 */
	private List<PlayModel> queue;
	private Activity queueScreen;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		queue = run.scanLocalSongs();
		run.player.playMusic(queue);
		TestSupport.waitFor("started", 100, () -> MusicPlayerServiceManager.getPlayerStatus() == Status.started);
		// 炫铃版里点迷你播放条打开播放队列页
		run.player.getView().findViewById(R.id.miniPlayer).performClick();
		queueScreen = TestSupport.next(run.activity);
		list = (ListView) queueScreen.findViewById(R.id.playlist);
	}

	/**
	 * Renders the row at the given position from the adapter and returns its song-name text.
	 */
	private String name(int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtMusicName)).getText().toString();
	}

	@Test
	public void queueScreenPlaysTheTappedSongAndItsMenuRemovesOne() throws Exception {
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("晨光", name(0));
		// performItemClick with position 1, id 1 and a null view must switch playback to the
		// second song.
		list.performItemClick(null, 1, 1);
		TestSupport.waitFor("second song", 100, () -> queue.get(1).musicUrl.equals(MusicPlayerServiceManager.getMusicUrl())
				&& MusicPlayerServiceManager.getPlayerStatus() == Status.started);

		// Removing row 0 while the second song plays must shrink both the stored queue and the
		// adapter to one entry and leave playback running.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imgMenu).performClick();
		TestSupport.choose("删除该歌曲");
		TestSupport.waitFor("removed", 0, () -> PlayInfoManager.getInstence(run.app).getPlayList().size() == 1
				&& list.getAdapter().getCount() == 1);
		assertEquals("远山", name(0));
		assertEquals(Status.started, MusicPlayerServiceManager.getPlayerStatus());
	}

	@Test
	public void editScreenRemovingThePlayingSongStopsItAndMarksTheNext() throws Exception {
		queueScreen.findViewById(R.id.imgPlaylistEdit).performClick();
		Activity edit = TestSupport.next(queueScreen);
		ListView editList = (ListView) edit.findViewById(R.id.playlist);
		// Selects row 0, the playing first song, before deleting and confirming.
		editList.performItemClick(null, 0, 0);
		edit.findViewById(R.id.btnPlaylistEditDel).performClick();
		TestSupport.click(run.app.getString(R.string.sure));
		TestSupport.waitFor("removed", 0, () -> edit.isFinishing());
		assertEquals(run.app.getString(R.string.remove_songs_succ), ShadowToast.getTextOfLatestToast());
		List<PlayModel> left = PlayInfoManager.getInstence(run.app).getPlayList();
		assertEquals(1, left.size());
		// The only entry left, the second song, must carry the playing flag, and the service must
		// not be in the started state.
		assertTrue(left.get(0).isPlaying);
		assertEquals(queue.get(1).musicUrl, left.get(0).musicUrl);
		assertTrue(MusicPlayerServiceManager.getPlayerStatus() != Status.started);
	}
}
