/*
 * Exercises MainPlayer through MusicPlayerServiceManager in the activity provided by the
 * PlayerScreen rule. It covers five cases: local queue playback with pause, seek and moving on to
 * the next song; an online song resolved through showResource that stops at its trial limit; an
 * online song with no network; a deleted local file being skipped; and a ringing call pausing
 * playback until hang-up. Each test starts playback, then waits on the service's status and URL,
 * and on the last entries of run.states, a list of integer state codes compared against 4, 1 and
 * 2.
 */
package com.zenteza.crbtcool.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.imusic.service.ResManager;
import com.telmerex.model.PlayModel;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.crbtcool.ui.player.db.PlayInfoManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 主播放器（MainPlayer 经 MusicPlayerService 播放）：本地歌、在线歌与试听限时、出错与来电 */
@RunWith(RobolectricTestRunner.class)
public class MainPlayerTest {

	@Rule
	public final TestSupport.PlayerScreen run = new TestSupport.PlayerScreen();

	@Test
	public void localSongPlaysPausesSeeksAndGoesOnToTheNext() throws Exception {
		List<PlayModel> queue = run.scanLocalSongs();
		run.player.playMusic(queue);
		TestSupport.waitFor("started", 100, () -> MusicPlayerServiceManager.getPlayerStatus() == Status.started);
		assertEquals(queue.get(0).musicUrl, MusicPlayerServiceManager.getMusicUrl());
		// Right after playback starts, the last two recorded state codes must be 4 followed by 1.
		assertEquals(Arrays.asList(4, 1), run.states.subList(run.states.size() - 2, run.states.size()));

		// Pressed with tap rather than performClick, so the touch goes through the activity's
		// window dispatch.
		tap(run.player.getView().findViewById(R.id.imgPlayOrClose));
		assertEquals(Status.paused, MusicPlayerServiceManager.getPlayerStatus());
		// The pause must also be recorded: the last state code becomes 2.
		TestSupport.waitFor("pause broadcast", 100, () -> run.states.get(run.states.size() - 1) == 2);
		// 拖动进度条松手时 MainPlayer 调用的就是它
		MusicPlayerServiceManager.seekTo(TestSupport.PlayerScreen.DURATION - 1000);
		// Seeks to one second before the end so the song ends soon after resuming; the wait needs
		// the reported position to equal that target exactly.
		TestSupport.waitFor("seeked", 0, () -> MusicPlayerServiceManager.getCurrentPostion() == TestSupport.PlayerScreen.DURATION - 1000);
		run.player.getView().findViewById(R.id.imgPlayOrClose).performClick();
		assertEquals(Status.started, MusicPlayerServiceManager.getPlayerStatus());

		// 播完后队列里的下一首接着播，表 PlayModel 的播放标志随之移动
		TestSupport.waitFor("next", 100, () -> queue.get(1).musicUrl.equals(MusicPlayerServiceManager.getMusicUrl())
				&& MusicPlayerServiceManager.getPlayerStatus() == Status.started);
		// The stored current play info, fetched with false (the radio test passes true), must also
		// point at the second song.
		assertEquals(queue.get(1).musicUrl, PlayInfoManager.getInstence(run.app).getCurrentPlayInfo(false).musicUrl);
	}

	/** 手指在控件中央按下、抬起，经窗口分发（迷你条是抽屉的把手，抽屉只放过 exceptionView 里的控件） */
	private void tap(View view) {
		// Takes the view's centre in window coordinates and sends DOWN, then UP 50 ms later, at
		// that point; for example, a 40×40 view at (100, 200) is tapped at (120, 220).
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		run.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		run.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling the main looper runs any work that the touch handling posted, so the caller can
		// check the result straight away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void onlineSongIsResolvedByGetRingAndStopsAtItsTrialLimit() throws Exception {
		// 目录、搜索结果、网页里点一首在线歌曲都经 showResource 交给主播放器
		ResManager.showResource(run.activity, new JSONObject("{\"resId\":102,\"resType\":5,\"resName\":\"雨巷\"}"));
		TestSupport.waitFor("started", 100, () -> MusicPlayerServiceManager.getPlayerStatus() == Status.started);
		// The played URL is the stub server's base URL with /imusic replaced by /file/102.wav, the
		// file for resId 102.
		assertEquals(run.server.getHttpUrl().replace("/imusic", "/file/102.wav"), MusicPlayerServiceManager.getMusicUrl());

		// 未购买的付费歌曲 limitTime 为 3 秒
		TestSupport.waitFor("paused at the limit", 100, () -> MusicPlayerServiceManager.getPlayerStatus() == Status.paused);
		int position = MusicPlayerServiceManager.getCurrentPostion();
		// The position must fall in the range from 3000 up to but not including 3600 ms, which is
		// at or past the 3-second limit.
		assertTrue("paused at " + position, position >= 3000 && position < 3600);
		assertEquals(String.format(run.app.getString(R.string.max_second), 3), ShadowToast.getTextOfLatestToast());
		assertEquals(2, (int) run.states.get(run.states.size() - 1));
		// The PlayModel row saved for resID 102 must keep the 3-second limit and the singer name.
		PlayModel saved = new DefaultDAO(run.app).queryToModel(PlayModel.class, true, "resID=102", null, null).get(0);
		assertEquals(3, saved.limitTime);
		assertEquals("林晓雨", saved.songerName);
	}

	@Test
	public void onlineSongWithoutNetworkIsNotPlayed() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the active network info cleared, the device looks offline; the song must never
		// reach the service, so its URL stays null.
		shadowOf(cm).setActiveNetworkInfo(null);
		ResManager.showResource(run.activity, new JSONObject("{\"resId\":101,\"resType\":5,\"resName\":\"晨光\"}"));
		TestSupport.waitFor("toast", 100, () -> run.app.getString(R.string.net_fail_to_play_online_song)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, MusicPlayerServiceManager.getMusicUrl());
	}

	@Test
	public void missingLocalFileIsSkippedForTheNextSong() throws Exception {
		List<PlayModel> queue = run.scanLocalSongs();
		// The first song's file is deleted before playing, so the player must move on to the
		// second song and show the not-exist toast.
		new File(queue.get(0).musicUrl).delete();
		run.player.playMusic(queue);
		TestSupport.waitFor("next started", 100, () -> queue.get(1).musicUrl.equals(MusicPlayerServiceManager.getMusicUrl())
				&& MusicPlayerServiceManager.getPlayerStatus() == Status.started);
		assertTrue(ShadowToast.showedToast(run.app.getString(R.string.song_is_not_exist)));
	}

	@Test
	public void incomingCallPausesPlaybackAndHangingUpResumesIt() throws Exception {
		List<PlayModel> queue = run.scanLocalSongs();
		run.player.playMusic(queue);
		TestSupport.waitFor("started", 100, () -> MusicPlayerServiceManager.getPlayerStatus() == Status.started);
		TelephonyManager tm = (TelephonyManager) run.app.getSystemService(Context.TELEPHONY_SERVICE);
		// Switching the shadow telephony call state to RINGING must pause playback, and switching
		// it back to IDLE must start playback again.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		TestSupport.waitFor("paused", 0, () -> MusicPlayerServiceManager.getPlayerStatus() == Status.paused);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		TestSupport.waitFor("resumed", 0, () -> MusicPlayerServiceManager.getPlayerStatus() == Status.started);
	}
}
