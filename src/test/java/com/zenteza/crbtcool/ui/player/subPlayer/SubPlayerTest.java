package com.zenteza.crbtcool.ui.player.subPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.telmerex.imusic.service.ResManager;
import com.telmerex.model.PlayModel;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.player.PlayerRun;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 彩铃试听：SubPlayer 在 EmptyActivity 里先停下主播放器，经 get_ring 取彩铃地址与价格后播放 */
@RunWith(RobolectricTestRunner.class)
public class SubPlayerTest {

	private PlayerRun run;

	@Before
	public void setUp() throws Exception {
		run = new PlayerRun((ImusicApplication) RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		run.close();
	}

	@Test
	public void previewOfACrbtStopsTheMainPlayerAndPlaysTheCrbt() throws Exception {
		List<PlayModel> queue = run.scanLocalSongs();
		run.player.playMusic(queue);
		PlayerRun.waitFor("main player started", 100, () -> MusicPlayerServiceManager.getPlayerStatus() == Status.started);

		// 彩铃资源经 showResource 交给 SubPlayer.show
		ResManager.showResource(run.activity, new JSONObject("{\"resId\":301,\"resType\":4,\"resName\":\"晨光(彩铃版)\"}"));
		assertEquals(Status.idle, MusicPlayerServiceManager.getPlayerStatus());
		PlayerRun.waitFor("stop broadcast", () -> run.states.get(run.states.size() - 1) == 3);
		Activity preview = PlayerRun.open(run.activity);
		assertTrue(preview instanceof EmptyActivity);

		String crUrl = run.server.getHttpUrl().replace("/imusic", "/file/301.wav");
		PlayerRun.waitFor("crbt started", 100, () -> crUrl.equals(MusicPlayerServiceManager.getMusicUrl())
				&& MusicPlayerServiceManager.getPlayerStatus() == Status.started);
		assertEquals(String.format(run.app.getString(R.string.crbt_price), "2元"),
				((TextView) preview.findViewById(R.id.txtPrice)).getText().toString());
	}
}
