/*
 * Tests CRBT preview in SubPlayer. In the first test, the local queue is playing when a resType 4
 * resource is shown. The main player must go idle at once and record state code 3, and an
 * EmptyActivity must start, play 301.wav from the stub server and show the price. The second test
 * reaches a ring box by tapping catalogue rows on the online tab, found by their text. It then
 * expects the box activity to play its first tone and to show the box name and tone count in its
 * title.
 */
package com.zenteza.crbtcool.ui.player.subPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerex.imusic.service.ResManager;
import com.telmerex.model.PlayModel;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.IMusicMainActivity;
import com.zenteza.crbtcool.ui.TestSupport;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 彩铃试听：SubPlayer 在 EmptyActivity 里先停下主播放器，经 get_ring 取彩铃地址与价格后播放；铃音盒轮流试听盒里的彩铃 */
@RunWith(RobolectricTestRunner.class)
public class SubPlayerTest {

	@Rule
	public final TestSupport.PlayerScreen run = new TestSupport.PlayerScreen();

	@Test
	public void previewOfACrbtStopsTheMainPlayerAndPlaysTheCrbt() throws Exception {
		List<PlayModel> queue = run.scanLocalSongs();
		run.player.playMusic(queue);
		TestSupport.waitFor("main player started", 100, () -> MusicPlayerServiceManager.getPlayerStatus() == Status.started);

		// 彩铃资源经 showResource 交给 SubPlayer.show
		ResManager.showResource(run.activity, new JSONObject("{\"resId\":301,\"resType\":4,\"resName\":\"晨光(彩铃版)\"}"));
		// Checked right after showResource returns, so the main player must already be idle by
		// then.
		assertEquals(Status.idle, MusicPlayerServiceManager.getPlayerStatus());
		TestSupport.waitFor("stop broadcast", 0, () -> run.states.get(run.states.size() - 1) == 3);
		Activity preview = TestSupport.next(run.activity);
		assertTrue(preview instanceof EmptyActivity);

		String crUrl = run.server.getHttpUrl().replace("/imusic", "/file/301.wav");
		TestSupport.waitFor("crbt started", 100, () -> crUrl.equals(MusicPlayerServiceManager.getMusicUrl())
				&& MusicPlayerServiceManager.getPlayerStatus() == Status.started);
		// The price text is R.string.crbt_price formatted with "2元".
		assertEquals(String.format(run.app.getString(R.string.crbt_price), "2元"),
				((TextView) preview.findViewById(R.id.txtPrice)).getText().toString());
	}

	@Test
	public void ringBoxOpenedFromTheOnlineTabPlaysItsTonesInSubPlayer() throws Exception {
		// “在线”页签由内置插件包显示目录；铃音盒经 showResource 交给 resType 33 的默认插件
		IMusicMainActivity main = run.activity;
		View online = ((ViewPager) main.findViewById(R.id.mainPager)).findViewWithTag("在线");
		ListView list = TestSupport.first(online, ListView.class);
		TestSupport.waitFor("catalogues", () -> TestSupport.find(online, "热门彩铃") != null);
		// Rows are found by their text and turned into list positions, so the taps don't depend on
		// where a catalogue sits in the list.
		TestSupport.clickItem(list, list.getPositionForView(TestSupport.find(online, "热门彩铃")));
		TestSupport.waitFor("ring box listed", () -> TestSupport.find(online, "清新铃音盒") != null);
		TestSupport.clickItem(list, list.getPositionForView(TestSupport.find(online, "清新铃音盒")));

		// The box activity starts only after loading, so the test waits until one is queued before
		// taking it with next.
		TestSupport.waitFor("ring box player", () -> shadowOf(main).peekNextStartedActivity() != null);
		Activity box = TestSupport.next(main);
		String crUrl = run.server.getHttpUrl().replace("/imusic", "/file/301.wav");
		TestSupport.waitFor("first tone started", 100, () -> crUrl.equals(MusicPlayerServiceManager.getMusicUrl())
				&& MusicPlayerServiceManager.getPlayerStatus() == Status.started);
		// The title must combine the box name with its count of two tones.
		assertEquals("清新铃音盒（2首）", ((EmptyActivity) box).getSupportActionBar().getTitle());
		assertEquals("晨光(彩铃版)", ((TextView) box.findViewById(R.id.txtSongerName)).getText().toString());
	}
}
