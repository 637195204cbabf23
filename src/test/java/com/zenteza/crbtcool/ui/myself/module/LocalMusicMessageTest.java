package com.zenteza.crbtcool.ui.myself.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.model.Notification;
import com.zenteza.crbtcool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 需要 ImusicApplication(BaseFragment 经它登记换肤监听) */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicMessageTest {

	@Test
	public void readingMessageMarksItRead() {
		SherlockFragmentActivity host = Robolectric.setupActivity(SherlockFragmentActivity.class);
		DefaultDAO dao = new DefaultDAO(host);
		Notification unread = new Notification();
		unread.resName = "彩铃开通";
		unread.message = "您的彩铃已开通";
		unread.kind = 7;
		dao.insert(unread);

		LocalMusicMessage fragment = new LocalMusicMessage();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		ListView list = (ListView) fragment.getView().findViewById(R.id.playlist);
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);

		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(dao.queryToModel(Notification.class, true, "isRead=0", null, null).isEmpty());
		assertTrue(dao.queryToModel(Notification.class, true, null, null, null).get(0).isRead);
	}
}
