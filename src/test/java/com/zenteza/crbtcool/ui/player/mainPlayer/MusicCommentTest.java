/*
 * Tests the song comment screen. A MainActivity plays an online PlayModel for resID 101 against
 * the stub server, and the comment button opens the comment activity, whose list must show the
 * server's two comments. An empty submit is rejected with a toast. After the one-second guard, a
 * real comment is sent and must appear as the first of three items.
 */
package com.zenteza.crbtcool.ui.player.mainPlayer;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.telmerex.model.PlayModel;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.MainActivity;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.stub.server.ImusicServer;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 歌曲评论：get_res_comments 列出，空评论被拒，send_res_comment 发出后列表里有它 */
@RunWith(RobolectricTestRunner.class)
public class MusicCommentTest {

	/**
	 * Started inside the test and stopped in tearDown, so the test must create it before anything
	 * can fail.
	 */
	private ImusicServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void commentIsSentAndListedBack() throws Exception {
		ImusicApplication app = (ImusicApplication) RuntimeEnvironment.getApplication();
		server = TestSupport.server(app);
		MainActivity player = Robolectric.buildActivity(MainActivity.class).setup().get();
		PlayModel song = new PlayModel();
		song.resID = 101;
		song.type = 5;
		song.musicName = "晨光";
		song.songerName = "林晓雨";
		song.isPlaying = true;
		app.getMainPlayer().playMusic(Arrays.asList(song));
		// Playback counts as begun once the application's play model exists and its flag is
		// non-null.
		TestSupport.waitFor("playing", () -> app.getPlayModel() != null && app.getPlayModel().flag != null);

		player.findViewById(R.id.btnComment).performClick();
		EmptyActivity page = TestSupport.next(player);
		final ListView list = (ListView) page.findViewById(R.id.lvCommentInfo);
		// The list must be on screen and hold the server's two comments before the submit checks
		// start.
		TestSupport.waitFor("listed", () -> list.isShown() && list.getAdapter().getCount() == 2);

		page.findViewById(R.id.btnCommit).performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

		Thread.sleep(1000); // 提交按钮 1 秒内不重复响应
		((EditText) page.findViewById(R.id.edtComment)).setText("副歌很好听");
		page.findViewById(R.id.btnCommit).performClick();
		TestSupport.waitFor("sent", () -> list.getAdapter().getCount() == 3);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// The new comment must be the adapter's first item, a map whose "content" key holds the
		// text.
		assertEquals("副歌很好听", ((Map<?, ?>) list.getAdapter().getItem(0)).get("content"));
	}
}
