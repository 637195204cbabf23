/*
 * Tests the action buttons of the player page for one online song, resID 101, which setUp plays in
 * a new MainActivity against the stub server with a media store prepared. The tests cover liking
 * (the count goes from 12 to 13), favouriting into the Favorite table, and sharing through a
 * chooser intent. They also cover ordering the CRBT up to the unpaid dialog, and the menu's
 * set-ringtone and present entries. dialogShows waits for a showing dialog that contains the given
 * text.
 */
package com.zenteza.crbtcool.ui.player.mainPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.model.Favorite;
import com.telmerex.model.PlayModel;
import com.telmerex.model.Ring;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.MainActivity;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.crbtcool.ui.commendPresent.MainFragment;
import com.zenteza.stub.server.ImusicServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** 播放页的操作：顶、收藏、分享、订彩铃（计费替身答“未付款”）、菜单里设振铃和赠送 */
@RunWith(RobolectricTestRunner.class)
public class MusicImageAndLyricTest {

	/**
	 * Created in setUp for each test; the server is stopped in tearDown.
	 */
	private ImusicApplication app;
	private ImusicServer server;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		app = (ImusicApplication) RuntimeEnvironment.getApplication();
		server = TestSupport.server(app);
		TestSupport.mediaStore(app);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PlayModel song = new PlayModel();
		song.resID = 101;
		song.type = 5;
		song.musicName = "晨光";
		song.songerName = "林晓雨";
		song.isPlaying = true;
		app.getMainPlayer().playMusic(Arrays.asList(song));
		// Waits for the play model's flag so the button actions below act on this song.
		TestSupport.waitFor("playing", () -> app.getPlayModel() != null && app.getPlayModel().flag != null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Only the latest dialog counts, and only while it is showing; an earlier dialog holding the
	 * text does not satisfy the wait.
	 */
	private static void dialogShows(String text) throws Exception {
		TestSupport.waitFor(text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
	}

	@Test
	public void likeFavouriteAndShare() throws Exception {
		final TextView goodNum = (TextView) activity.findViewById(R.id.btnGoodDesc);
		assertEquals("12", goodNum.getText().toString());
		activity.findViewById(R.id.btnGood).performClick();
		// The like count shown must rise by one, from 12 to 13.
		TestSupport.waitFor("liked", () -> "13".equals(goodNum.getText().toString()));
		assertEquals("顶成功", ShadowToast.getTextOfLatestToast());

		Thread.sleep(1500); // 按钮栏 1.5 秒内不重复响应
		activity.findViewById(R.id.btnFav).performClick();
		// Favouriting must both select the button and leave exactly one Favorite row for resID
		// 101.
		TestSupport.waitFor("favourite", () -> activity.findViewById(R.id.btnFav).isSelected()
				&& new DefaultDAO(app).queryToModel(Favorite.class, true, "resID=101", null, null).size() == 1);

		activity.findViewById(R.id.btnShareMusic).performClick();
		// Sharing must start a chooser whose wrapped EXTRA_INTENT carries the share text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("我在用爱音乐听歌，推荐给你！", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void orderingTheCrbtStopsAtTheUnpaidDialog() throws Exception {
		activity.findViewById(R.id.btnPurchaseCRBT).performClick();
		dialogShows("确认订购");
		TestSupport.click("确认订购");
		dialogShows("支付未完成");
	}

	@Test
	public void menuSetsTheRingtoneAndOpensPresent() throws Exception {
		final File ring = new File(Environment.getExternalStorageDirectory(), "crbtcool/ring/晨光_林晓雨.mp3");
		// Registers media info with a 5000 ms duration for the ring file path in
		// ShadowMediaPlayer, so a player opened on that file gets known media.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ring.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		activity.findViewById(R.id.btnMenu).performClick();
		// Menu item 0 sets the ringtone: the file must then exist, and the first Ring row must
		// hold its path and resID 601.
		TestSupport.clickItem(TestSupport.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), 0);
		TestSupport.waitFor("ringtone set", () -> "设置振铃成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ring.isFile());
		List<Ring> rings = new DefaultDAO(app).queryToModel(Ring.class, true, null, null, null);
		assertEquals(ring.getAbsolutePath(), rings.get(0).path);
		assertEquals(601, rings.get(0).resID);

		activity.findViewById(R.id.btnMenu).performClick();
		// Menu item 1 starts the present screen; the defaults true and -1 in the reads below make
		// a missing extra fail the checks.
		TestSupport.clickItem(TestSupport.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), 1);
		Intent present = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainFragment.class.getName(), present.getStringExtra("className"));
		assertEquals(101, present.getLongExtra("resID", 0));
		assertFalse(present.getBooleanExtra("isCommend", true));
		assertEquals(MainFragment.TYPE_CRBT, present.getIntExtra("type", -1));
	}
}
