/*
 * Tests the message list. Clicking an unread notification opens a dialog, and pressing its OK
 * button marks the row read and starts EmptyActivity. A kind-7 message synced from the stub server
 * by InformationService opens a page that contains the welcome text, with its load-error hint
 * hidden. The fragment is added to android.R.id.content of a bare host, and pending transactions
 * run at once so its view exists.
 */
package com.zenteza.crbtcool.ui.myself.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.model.Notification;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.service.InformationService;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.stub.server.ImusicServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 需要 ImusicApplication(BaseFragment 经它登记换肤监听)；服务器发来的文字消息“查看”打开它的网页 */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicMessageTest {

	@Test
	public void viewingMessageMarksItReadAndOpensIt() {
		SherlockFragmentActivity host = Robolectric.setupActivity(SherlockFragmentActivity.class);
		DefaultDAO dao = new DefaultDAO(host);
		Notification unread = new Notification();
		unread.resName = "彩铃开通";
		unread.message = "您的彩铃已开通";
		// Same kind as the server message the second test looks for.
		unread.kind = 7;
		unread.url = "http://127.0.0.1/notice.html";
		dao.insert(unread);

		LocalMusicMessage fragment = new LocalMusicMessage();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the add now, so getView() is non-null on the next line.
		host.getSupportFragmentManager().executePendingTransactions();
		ListView list = (ListView) fragment.getView().findViewById(R.id.playlist);
		assertEquals(1, list.getAdapter().getCount());

		// Clicks row 0 without passing a child view.
		list.performItemClick(null, 0, 0);

		assertNotNull(ShadowDialog.getLatestDialog());
		// The row stays unread while the dialog is open and becomes read on OK.
		assertEquals(1, dao.queryToModel(Notification.class, true, "isRead=0", null, null).size());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

		assertTrue(dao.queryToModel(Notification.class, true, "isRead=0", null, null).isEmpty());
		assertTrue(dao.queryToModel(Notification.class, true, null, null, null).get(0).isRead);
		// OK also starts EmptyActivity from the host.
		assertEquals(EmptyActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void textMessageFromTheServerOpensItsPage() throws Exception {
		ImusicApplication app = (ImusicApplication) RuntimeEnvironment.getApplication();
		ImusicServer server = TestSupport.signIn(app);
		// Notifications are synced into the database before the fragment is created.
		InformationService.start(app, InformationService.TYPE_NOTIFIES);
		TestSupport.runServices(app);
		DefaultDAO dao = new DefaultDAO(app);
		// Waits until a kind-7 notification has been stored.
		TestSupport.waitFor("synced", 0, () -> !dao.queryToModel(Notification.class, true, "kind=7", null, null).isEmpty());
		SherlockFragmentActivity host = Robolectric.setupActivity(SherlockFragmentActivity.class);
		LocalMusicMessage fragment = new LocalMusicMessage();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		ListView list = (ListView) fragment.getView().findViewById(R.id.playlist);
		// Clicks every kind-7 row; the OK press below goes to the latest dialog shown.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Notification) list.getAdapter().getItem(i)).kind == 7) {
				list.performItemClick(null, i, i);
			}
		}

		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

		EmptyActivity page = TestSupport.next(host);
		// imgHint is hidden both before and after the page text is read, so the load did not fail.
		assertEquals(View.GONE, page.findViewById(R.id.imgHint).getVisibility());
		assertTrue(TestSupport.browse(page.getWindow().getDecorView()).contains("欢迎使用爱音乐"));
		assertEquals(View.GONE, page.findViewById(R.id.imgHint).getVisibility());
		TestSupport.tearDown(server);
	}
}
