/*
 * Checks lyrics on the player screen provided by the PlayerScreen rule. One test writes a .lrc
 * file next to the first scanned song, plays the queue, and compares LyricView's current line with
 * its internal time, read by reflection. It then checks again after a server lyric search replaces
 * the text. The other test feeds LyricParser directly to check how the fraction after the seconds
 * is timed.
 */
package com.zenteza.crbtcool.ui.player;

import static org.junit.Assert.assertEquals;

import android.text.TextPaint;
import android.view.View;

import com.telmerex.model.PlayModel;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.crbtcool.ui.player.lyric.LyricParser;
import com.zenteza.crbtcool.ui.player.lyric.LyricView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** 歌词：本地歌旁的 .lrc 由 InformationService 找到，LyricView 随播放时间走；“搜索歌词”经 lyric_search 换上服务器的歌词 */
@RunWith(RobolectricTestRunner.class)
public class LyricTest {

	@Rule
	public final TestSupport.PlayerScreen run = new TestSupport.PlayerScreen();

	@Test
	public void lyricBesideTheSongFollowsTheTimeAndSearchReplacesIt() throws Exception {
		List<PlayModel> queue = run.scanLocalSongs();
		// The lyric file takes the song path with .wav swapped for .lrc and is written as UTF-8
		// before playback starts.
		FileOutputStream out = new FileOutputStream(queue.get(0).musicUrl.replace(".wav", ".lrc"));
		out.write("[00:00.00]本地歌词\n[00:02.00]第二行\n[00:05.00]第三行\n".getBytes("UTF-8"));
		out.close();
		// The lyric view is reached by climbing two parents up from the search button and
		// searching that subtree for R.id.lyric.
		LyricView lyricView = (LyricView) ((View) run.player.getView().findViewById(R.id.btnSearchLyric).getParent().getParent())
				.findViewById(R.id.lyric);

		run.player.playMusic(queue);
		TestSupport.waitFor("started", 100, () -> MusicPlayerServiceManager.getPlayerStatus() == Status.started);
		// 时钟停着等服务的后台线程找到歌词，免得第一首先播完
		TestSupport.waitFor("lyric loaded", 0, () -> {
			run.runLocalMusicInfoTasks();
			return lyricView.getLyricParser().getAllLyric().contains("第二行");
		});
		// Once the view's time reaches 2000 ms, the first song must still be playing and the
		// current line must be the one tagged 00:02.00.
		TestSupport.waitFor("at 2 s", 100, () -> time(lyricView) >= 2000);
		assertEquals(Status.started, MusicPlayerServiceManager.getPlayerStatus());
		assertEquals("第二行", lyricView.getLyricParser().getCurrentLyric(time(lyricView)));

		run.player.getView().findViewById(R.id.btnSearchLyric).performClick();
		TestSupport.click(run.app.getString(R.string.search));
		// The search confirm button is matched by the app's R.string.search text; the wait ends
		// when the server's lyric text has replaced the local one.
		TestSupport.waitFor("searched lyric", 0, () -> lyricView.getLyricParser().getAllLyric().contains("推开窗 风吹进来"));
		TestSupport.waitFor("at 5 s", 100, () -> time(lyricView) >= 5000);
		assertEquals("新的一天 慢慢打开", lyricView.getLyricParser().getCurrentLyric(time(lyricView)));
	}

	@Test
	public void hundredthsAfterTheSecondsCountAsHundredths() {
		LyricParser parser = new LyricParser();
		// The .50 is read as hundredths, so the second line starts at 1500 ms: at 1200 ms the
		// first line is still current, and at 1500 ms the second takes over. If it were read as 50
		// ms, 1200 would already show the second line.
		parser.parser("[00:00.00]第一行\n[00:01.50]第二行\n", new TextPaint(), 1000);
		assertEquals("第一行", parser.getCurrentLyric(1200));
		assertEquals("第二行", parser.getCurrentLyric(1500));
	}

	/**
	 * Reads LyricView's private musicTime field; the tests compare it in milliseconds, for example
	 * >= 2000 for "at 2 s".
	 */
	private static int time(LyricView lyricView) {
		return ReflectionHelpers.getField(lyricView, "musicTime");
	}
}
