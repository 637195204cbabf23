package com.zenteza.crbtcool.ui.myself.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.model.Notification;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 需要 ImusicApplication(BaseFragment 经它登记换肤监听) */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicMessageTest {

	@Test
	public void viewingMessageMarksItReadAndOpensIt() {
		SherlockFragmentActivity host = Robolectric.setupActivity(SherlockFragmentActivity.class);
		DefaultDAO dao = new DefaultDAO(host);
		Notification unread = new Notification();
		unread.resName = "彩铃开通";
		unread.message = "您的彩铃已开通";
		unread.kind = 7;
		unread.url = "http://127.0.0.1/notice.html";
		dao.insert(unread);

		LocalMusicMessage fragment = new LocalMusicMessage();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		ListView list = (ListView) fragment.getView().findViewById(R.id.playlist);
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);

		assertNotNull(ShadowDialog.getLatestDialog());
		assertEquals(1, dao.queryToModel(Notification.class, true, "isRead=0", null, null).size());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

		assertTrue(dao.queryToModel(Notification.class, true, "isRead=0", null, null).isEmpty());
		assertTrue(dao.queryToModel(Notification.class, true, null, null, null).get(0).isRead);
		assertEquals(EmptyActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}
}
