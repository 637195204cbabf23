package com.zenteza.crbtcool.ui.player;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.telmerex.imusic.service.ResManager;
import com.telmerex.model.PlayModel;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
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
		assertEquals(Arrays.asList(105L, 106L, 101L, 103L), ids);
		assertEquals(run.server.getHttpUrl().replace("/imusic", "/file/105.wav"), MusicPlayerServiceManager.getMusicUrl());
		// 电台模式下不显示播放列表和播放模式按钮
		assertEquals(View.INVISIBLE, run.player.getView().findViewById(R.id.btnPlayList).getVisibility());

		TestSupport.waitFor("second radio song", 100, () -> run.server.getHttpUrl().replace("/imusic", "/file/106.wav")
				.equals(MusicPlayerServiceManager.getMusicUrl()) && MusicPlayerServiceManager.getPlayerStatus() == Status.started);
		assertEquals(106L, PlayInfoManager.getInstence(run.app).getCurrentPlayInfo(true).resID);
	}
}
