/*
 * Tests radio playback. A resource of resType 80 is handed to ResManager.showResource, either
 * directly or by tapping through the online tab's catalogue. The player then fills
 * PlayInfoManager's radio list and plays its songs one after another from the stub server. The
 * second test records each song as it starts and expects the list to loop back to its first song
 * after four. It also counts get_radio_info requests in the imusic_net log to bound how often more
 * songs are fetched.
 */
package com.zenteza.crbtcool.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.telmerex.imusic.service.ResManager;
import com.telmerex.model.PlayModel;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.net.imusic.element.ResBase;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.crbtcool.ui.player.db.PlayInfoManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** 电台：get_radio_info 的歌填进表 PlayModel 的电台行，逐首经 get_ring 播放 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	@Rule
	public final TestSupport.PlayerScreen run = new TestSupport.PlayerScreen();

	@Test
	public void radioFillsTheQueueAndPlaysItsSongsInTurn() throws Exception {
		ResManager.showResource(run.activity, new JSONObject("{\"resId\":501,\"resType\":80,\"resName\":\"轻松电台\"}"));
		TestSupport.waitFor("started", 100, () -> MusicPlayerServiceManager.getPlayerStatus() == Status.started);
		List<Long> ids = new ArrayList<Long>();
		for (PlayModel model : PlayInfoManager.getInstence(run.app).getRadioList()) {
			ids.add(model.resID);
		}
		// The radio list must hold the stub's songs in this order: 105, 106, 101, 103.
		assertEquals(Arrays.asList(105L, 106L, 101L, 103L), ids);
		assertEquals(run.server.getHttpUrl().replace("/imusic", "/file/105.wav"), MusicPlayerServiceManager.getMusicUrl());
		// 电台模式下不显示播放列表和播放模式按钮
		assertEquals(View.INVISIBLE, run.player.getView().findViewById(R.id.btnPlayList).getVisibility());

		// After the first song ends, 106.wav must be playing, and the stored current radio entry,
		// fetched with true, must move to resID 106.
		TestSupport.waitFor("second radio song", 100, () -> run.server.getHttpUrl().replace("/imusic", "/file/106.wav")
				.equals(MusicPlayerServiceManager.getMusicUrl()) && MusicPlayerServiceManager.getPlayerStatus() == Status.started);
		assertEquals(106L, PlayInfoManager.getInstence(run.app).getCurrentPlayInfo(true).resID);
	}

	/** 从“在线”页签的“电台”目录打开轻松电台：四首依次放完后从第一首接着放（电台按列表循环），其间要歌不成串（联网日志里的 get_radio_info） */
	@Test
	public void radioFromTheOnlineTabPlaysItsSongsInTurnThenGoesOnFromTheFirst() throws Exception {
		// The online page is found in the pager by its tag, which is the second entry of
		// mainTabTitles.
		View online = ((ViewPager) run.activity.findViewById(R.id.mainPager)).findViewWithTag(run.app.getResources().getStringArray(R.array.mainTabTitles)[1]);
		ListView list = TestSupport.first(online, ListView.class);
		// The catalogue rows appear only after loading; the radio catalogue is expected at
		// position 3, with more than four rows present.
		TestSupport.waitFor("catalogs", 0, () -> list.getCount() > 4 && "电台".equals(((ResBase) list.getItemAtPosition(3)).resName));
		TestSupport.clickItem(list, 3);
		TestSupport.waitFor("radios", 0, () -> list.getCount() > 1 && "轻松电台".equals(((ResBase) list.getItemAtPosition(0)).resName));
		TestSupport.clickItem(list, 0);

		List<String> played = new ArrayList<String>();
		// playing runs on every poll, so played collects each newly started URL; the wait ends at
		// the fifth start, which must be 105 again.
		TestSupport.waitFor("first song again", 100, () -> playing(played) && played.size() >= 5);
		String file = run.server.getHttpUrl().replace("/imusic", "/file/");
		assertEquals(Arrays.asList(file + "105.wav", file + "106.wav", file + "101.wav", file + "103.wav", file + "105.wav"), played);
		// 剩三首以内时表 PlayModel 每变一次就要一次歌：每首开始时变两次（播放标志、get_ring 应答），加上打开时的一次；旧的循环要几百次
		int asked = radioRequests();
		// The bound is two requests per played song plus one: with 5 songs, at most 11
		// get_radio_info requests.
		assertTrue("get_radio_info sent " + asked + " times for " + played.size() + " songs", asked <= 2 * played.size() + 1);
	}

	/** 记下开始放的每首歌，返回是否在放 */
	private static boolean playing(List<String> played) {
		boolean started = MusicPlayerServiceManager.getPlayerStatus() == Status.started;
		String url = MusicPlayerServiceManager.getMusicUrl();
		// A URL is added only while the player is started and only if it differs from the last one
		// added, so the many polls during one song record it once.
		if (started && (played.isEmpty() || !played.get(played.size() - 1).equals(url))) {
			played.add(url);
		}
		return started;
	}

	/** 联网日志里发出的 get_radio_info 请求数 */
	private static int radioRequests() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("imusic_net")) {
			// Counts one for each log item whose message contains the marker, however many times
			// it appears in that message.
			n += item.msg.contains("--get_radio_info:") ? 1 : 0;
		}
		return n;
	}
}
