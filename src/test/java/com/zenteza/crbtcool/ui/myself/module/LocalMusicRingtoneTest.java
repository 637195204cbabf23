/*
 * Tests the ringtone page. Two scanned local songs are set as ringtone in turn and listed, with
 * the one set last marked (默认). The first is made default again from its item menu, which also
 * moves the system default ringtone to its file. The other song is then deleted from the edit
 * page.
 */
package com.zenteza.crbtcool.ui.myself.module;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telmerex.model.PlayModel;
import com.telmerex.net.NetConfig;
import com.telmerex.util.ServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.MainActivity;
import com.zenteza.crbtcool.ui.TestSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 我的振铃：设过的铃声列出并标出默认的，从菜单改设另一首为默认，编辑页删除 */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicRingtoneTest {

	/**
	 * A local song as setDefaultRing takes it: the music URL is the file path, the music type is
	 * 1, and no resource id is set.
	 */
	private static PlayModel local(File file) {
		PlayModel song = new PlayModel();
		song.musicName = file.getName().replace(".wav", "");
		song.songerName = "林晓雨";
		song.musicUrl = file.getAbsolutePath();
		song.musicType = 1;
		return song;
	}

	private static String name(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtMusicName)).getText().toString();
	}

	@Test
	public void ringtoneIsSetFromTheList() throws Exception {
		ImusicApplication app = (ImusicApplication) RuntimeEnvironment.getApplication();
		// NetConfig, the media store and the host activity are prepared before the files are made
		// and scanned.
		NetConfig.init(app);
		TestSupport.mediaStore(app);
		SherlockFragmentActivity host = Robolectric.setupActivity(SherlockFragmentActivity.class);
		File first = TestSupport.song("Music/林晓雨/城市晨光/晨光.wav", 25);
		File second = TestSupport.song("Music/林晓雨/城市晨光/雨巷.wav", 25);
		// Scans both files into the library before they are set as ringtones.
		TestSupport.scan(app);
		ServiceManager.getInstance().setDefaultRing(host, local(first), new Handler());
		ServiceManager.getInstance().setDefaultRing(host, local(second), new Handler());
		// Each set shows a success toast; only the latest is checked.
		assertEquals("设置振铃成功", ShadowToast.getTextOfLatestToast());

		ActivityController<MainActivity> controller = TestSupport.tile(host, "sys://ringtone");
		MainActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.playlist);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("晨光", name(list, 0));
		// The default row gets a (默认) prefix on its title.
		assertEquals("(默认)雨巷", name(list, 1));

		list.getAdapter().getView(0, null, list).findViewById(R.id.imgMenu).performClick();
		// Entry 1 of the row's menu makes that song the default.
		TestSupport.clickItem(TestSupport.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), 1);
		TestSupport.waitFor("default moved", () -> "(默认)晨光".equals(name(list, 0)) && "雨巷".equals(name(list, 1)));
		// Reads the _data path behind the system default ringtone URI to confirm it now points at
		// the first file.
		Cursor ringtone = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
				new String[] { "_data" }, null, null, null);
		ringtone.moveToFirst();
		assertEquals(first.getAbsolutePath(), ringtone.getString(0));
		ringtone.close();

		// 编辑页删掉“雨巷”，回到列表只剩“晨光”
		TestSupport.menu(activity, "Edit");
		EmptyActivity edit = TestSupport.next(activity);
		TestSupport.clickItem((ListView) edit.findViewById(R.id.playlist), 1);
		edit.findViewById(R.id.btnPlaylistEditDel).performClick();
		TestSupport.click("删除");
		assertEquals("振铃删除成功", ShadowToast.getTextOfLatestToast());
		// The list shows the deletion after a pause/resume cycle.
		controller.pause().resume();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("(默认)晨光", name(list, 0));
		controller.pause().stop().destroy(); // 页面的列表存在静态字段里，onDestroyView 才清掉
	}
}
