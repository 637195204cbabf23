/*
 * Robolectric tests for local playlists. songs() inserts two local WAV tracks into the database
 * and refreshes the music manager. restored() simulates process death: it saves the page state,
 * sets a static field of the given fragment class to null through reflection, and rebuilds
 * EmptyActivity from the original Intent and the saved Bundle. One test adds songs through a
 * restored add page. The other creates a playlist (first rejecting an empty name), fills it,
 * clears it through a restored edit page, then renames and deletes it, checking toasts and adapter
 * counts at each step.
 */
package com.zenteza.crbtcool.ui.myself.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.Pinyin4JUtil;
import com.telmerex.model.MusicInfo;
import com.telmerex.model.MusicInfoManager;
import com.telmerex.model.PlaylistManager;
import com.telmerex.net.NetConfig;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.MainActivity;
import com.zenteza.crbtcool.ui.TestSupport;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 我的歌单：新建（空名被拒）、加入本地歌曲、清空、重命名、删除；加歌页、编辑页在进程被回收后恢复也能用 */
@RunWith(RobolectricTestRunner.class)
public class LocalPlayListTest {

	private static String text(ListView list, int position, int id) {
		// Builds a new row view for the position with no view to reuse, so the text comes from the
		// adapter's current data, not from a row that may be stale or not on screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** 进程在后台被回收（静态字段清空）后，系统按原 Intent 和保存的状态重建页面 */
	private static EmptyActivity restored(ActivityController<EmptyActivity> page, Class<?> fragment, String staticField) throws Exception {
		Bundle state = new Bundle();
		// The state is saved before the static field is cleared, so the Bundle reflects the live
		// page, the same way the system saves it before the process is killed.
		page.saveInstanceState(state);
		Field field = fragment.getDeclaredField(staticField);
		field.setAccessible(true);
		// The static field is set to null because static values do not survive process death; the
		// field name must match the declared name exactly, or getDeclaredField throws
		// NoSuchFieldException.
		field.set(null, null);
		// The rebuilt activity gets the original page's Intent and the saved Bundle, so it must
		// restore its data from these alone.
		return Robolectric.buildActivity(EmptyActivity.class, page.get().getIntent()).setup(state).get();
	}

	/** SD 卡上林晓雨的两首本地歌 */
	private static ImusicApplication songs() throws Exception {
		ImusicApplication app = (ImusicApplication) RuntimeEnvironment.getApplication();
		NetConfig.init(app);
		for (String name : new String[] { "晨光", "雨巷" }) {
			File f = TestSupport.song("Music/林晓雨/城市晨光/" + name + ".wav", 25);
			MusicInfo info = new MusicInfo();
			info.musicName = name;
			info.artist = "林晓雨";
			info.path = f.getAbsolutePath();
			// The pinyin spelling is computed from the song title and stored with the record.
			info.pinyin = Pinyin4JUtil.converterToSpell(name);
			new DefaultDAO(app).insert(info);
		}
		// Called after both inserts so that the music manager picks up the two new rows.
		MusicInfoManager.update(app);
		return app;
	}

	@Test
	public void restoredAddPageStillAddsToThePlaylist() throws Exception {
		ImusicApplication app = songs();
		PlaylistManager.createPlayList(app, "跑步");
		Activity host = Robolectric.setupActivity(SherlockFragmentActivity.class);
		// The playlist already exists when the add page opens; the restored page must still find
		// it after its static "playlist" field has been cleared.
		LocalPlayListAddMusic.show(host, PlaylistManager.getPlayList(app, "跑步"));
		EmptyActivity add = restored(TestSupport.launch(host), LocalPlayListAddMusic.class, "playlist");
		add.findViewById(R.id.chkSelectAllArea).performClick();
		add.findViewById(R.id.btnPlaylistEditAdd).performClick();
		assertTrue(add.isFinishing());
		// Select-all followed by add should put both seeded songs, so the count is 2.
		assertEquals(2, PlaylistManager.getMusicCountByPlayList(app, PlaylistManager.getPlayList(app, "跑步")));
	}

	@Test
	public void playlistIsMadeFilledRenamedAndDeleted() throws Exception {
		ImusicApplication app = songs();
		// Opens the playlist screen through its system tile address.
		ActivityController<MainActivity> controller = TestSupport.tile(Robolectric.setupActivity(SherlockFragmentActivity.class),
				"sys://playList");
		MainActivity activity = controller.get();
		final ListView lists = (ListView) activity.findViewById(R.id.playlist_viewlist);

		activity.findViewById(R.id.btnAddPlaylist).performClick();
		TestSupport.click("确定");
		assertEquals("请输入歌单名称", ShadowToast.getTextOfLatestToast());
		// With an empty name the confirm button only shows a toast; the dialog stays open so the
		// same input can then be filled in.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TestSupport.dialogInput().setText("跑步");
		TestSupport.click("确定");
		assertEquals("歌单创建成功", ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor("created", () -> lists.getAdapter().getCount() == 1);

		// 打开歌单，加入全部本地歌曲，再移出一首
		TestSupport.clickItem(lists, 0);
		// Clicking the row changes the fragment asynchronously, so the test waits until the song
		// list fragment is in the mini container.
		TestSupport.waitFor("opened", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fmMiniOther) instanceof LocalPlayListMusic);
		activity.findViewById(R.id.btnAddMusic).performClick();
		EmptyActivity add = TestSupport.next(activity);
		add.findViewById(R.id.chkSelectAllArea).performClick();
		add.findViewById(R.id.btnPlaylistEditAdd).performClick();
		assertTrue(add.isFinishing());
		// After the add page finishes, the host goes through pause and resume before the song list
		// is expected to show both songs.
		controller.pause().resume();
		final ListView songs = (ListView) activity.findViewById(R.id.playlist);
		TestSupport.waitFor("filled", () -> songs.isShown() && songs.getAdapter().getCount() == 2);

		TestSupport.menu(activity, "Edit");
		// The edit page's static field is "playList", spelled with a capital L, unlike the add
		// page's "playlist"; the restored page must still show the playlist title.
		EmptyActivity edit = restored(TestSupport.launch(activity), LocalPlayListMusicEdit.class, "playList");
		assertEquals("跑步", ((TextView) edit.findViewById(R.id.txtEditTitle)).getText().toString());
		edit.findViewById(R.id.btnPlaylistEditClear).performClick();
		TestSupport.click("确定");
		TestSupport.waitFor("cleared", edit::isFinishing);
		assertEquals("歌曲清空成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, PlaylistManager.getMusicCountByPlayList(app, PlaylistManager.getPlayList(app, "跑步")));

		// 回到歌单列表：重命名、删除
		activity.getSupportFragmentManager().popBackStackImmediate();
		final ListView lists2 = (ListView) activity.findViewById(R.id.playlist_viewlist);
		assertEquals("0首", text(lists2, 0, R.id.txtSingerName));
		View row = lists2.getAdapter().getView(0, null, lists2);
		row.findViewById(R.id.imgMenu).performClick();
		// Item 1 in the row menu dialog's list opens the rename input; item 2, used later, leads
		// to delete confirmation.
		TestSupport.clickItem(TestSupport.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), 1);
		TestSupport.dialogInput().setText("晨跑");
		TestSupport.click("确定");
		assertEquals("歌单重命名成功", ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor("renamed", () -> "晨跑".equals(text(lists2, 0, R.id.txtMusicName)));

		Thread.sleep(1500); // 菜单按钮 1.5 秒内不重复响应
		// A new row view is built for the second menu tap because the row was renamed after the
		// first one was built.
		lists2.getAdapter().getView(0, null, lists2).findViewById(R.id.imgMenu).performClick();
		TestSupport.clickItem(TestSupport.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), 2);
		TestSupport.click("确定");
		assertEquals("歌单删除成功", ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor("deleted", () -> lists2.getAdapter().getCount() == 0);
	}
}
