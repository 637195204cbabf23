/*
 * Tests the favourites page in one pass. Two favourites sent through ServiceManager.favorite are
 * listed with 晨光 before 远山. After the local Favorite table is emptied, InformationService fetches
 * them back from the stub server. Clearing on the edit page removes them on the server too, so a
 * further fetch leaves the table empty. The open list follows the database, so each step is
 * checked by polling the hint or the row count.
 */
package com.zenteza.crbtcool.ui.myself.module;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.model.Favorite;
import com.telmerex.model.PlayModel;
import com.telmerex.util.ServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.service.InformationService;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.MainActivity;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.stub.server.ImusicServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 我的最爱：收藏上报服务器并列出（观察者在 crbtcool.db 上刷新），从服务器取回，编辑页清空走 batch_del_favorite */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicLoveTest {

	private ImusicServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * An online song in the shape favorite() takes: id, type 5, title, singer and a music type of
	 * 0.
	 */
	private static PlayModel online(long resId, String name, String singer) {
		PlayModel song = new PlayModel();
		song.resID = resId;
		song.type = 5;
		song.musicName = name;
		song.songerName = singer;
		song.musicType = 0;
		return song;
	}

	private static String name(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtMusicName)).getText().toString();
	}

	@Test
	public void favouritesAreListedFetchedBackAndCleared() throws Exception {
		ImusicApplication app = (ImusicApplication) RuntimeEnvironment.getApplication();
		server = TestSupport.server(app);
		MainActivity activity = TestSupport.<MainActivity>tile(Robolectric.setupActivity(SherlockFragmentActivity.class),
				"sys://favourite").get();
		final ListView list = (ListView) activity.findViewById(R.id.lvMyLove);
		// Before any favourite exists, the empty hint is shown.
		TestSupport.waitFor("empty", () -> activity.findViewById(R.id.hintText).isShown());

		// 播放页的“收藏”：上报 favorite，写入本地库，打开着的列表随之刷新
		ServiceManager.getInstance().favorite(activity, online(103, "远山", "陈远山"), new Handler());
		ServiceManager.getInstance().favorite(activity, online(101, "晨光", "林晓雨"), new Handler());
		TestSupport.waitFor("listed", () -> list.isShown() && list.getAdapter().getCount() == 2);
		// 晨光 was added second but is listed first.
		assertEquals("晨光", name(list, 0));
		assertEquals("远山", name(list, 1));

		// 本地记录没了，InformationService 从服务器的收藏列表取回
		new DefaultDAO(app).delete(Favorite.class, null, null);
		TestSupport.waitFor("emptied", () -> activity.findViewById(R.id.hintText).isShown());
		// Starts the favourite sync and runs it, which refills the table from the server's list.
		InformationService.start(app, InformationService.TYPE_FAVORITE);
		TestSupport.runServices(app);
		TestSupport.waitFor("fetched back", () -> list.isShown() && list.getAdapter().getCount() == 2);

		// 编辑页清空：batch_del_favorite 删掉服务器上的两首，再取也取不回来
		TestSupport.menu(activity, "Edit");
		EmptyActivity edit = TestSupport.next(activity);
		edit.findViewById(R.id.btnPlaylistEditClear).performClick();
		TestSupport.click("清空");
		TestSupport.waitFor("cleared", edit::isFinishing);
		TestSupport.waitFor("list empty", () -> activity.findViewById(R.id.hintText).isShown());
		InformationService.start(app, InformationService.TYPE_FAVORITE);
		TestSupport.runServices(app);
		// settle lets the fetch finish before counting; zero rows shows nothing is left on the
		// server.
		TestSupport.settle();
		assertEquals(0, new DefaultDAO(app).queryToModel(Favorite.class, true, null, null, null).size());
	}
}
