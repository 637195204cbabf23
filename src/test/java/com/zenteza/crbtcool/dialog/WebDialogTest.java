/*
 * Signs in through TestSupport, asks ServiceManager to set a CRBT as default, and clicks OK on the
 * confirmation dialog. It then expects a second dialog whose page was loaded from the server URL
 * with /imusic replaced by /page/order-301. Finally it sends a finish message through the page's
 * bridge and expects the dialog to close once the main looper has run.
 */
package com.zenteza.crbtcool.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.telmerex.model.PlayModel;
import com.telmerex.util.ServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.stub.server.ImusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 服务器在应答里给出 nextHtml 时，客户端以网页对话框打开它；页面发 finish 关闭对话框 */
@RunWith(RobolectricTestRunner.class)
public class WebDialogTest {

	private ImusicServer server;

	@Before
	public void setUp() throws Exception {
		// The server returned by signIn is kept so tearDown can hand it back to
		// TestSupport.tearDown.
		server = TestSupport.signIn((ImusicApplication) RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		TestSupport.tearDown(server);
	}

	@Test
	public void setDefaultOfAnUnorderedCrbtOpensTheServerPageInAWebDialog() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PlayModel crbt = new PlayModel();
		crbt.resID = 301;
		// resID 301 is what the expected page path order-301 carries; type and musicType are
		// passed as they stand.
		crbt.type = 4;
		crbt.musicType = 2;
		crbt.musicName = "晨光(彩铃版)";
		ServiceManager.getInstance().setDefaultCRBT(activity, crbt, null);
		final Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btnOK).performClick();

		// The confirmation is kept in a final local so the poll can wait until a different dialog
		// becomes the latest.
		assertTrue(TestSupport.waitFor(0, () -> ShadowDialog.getLatestDialog() != confirm));
		Dialog web = ShadowDialog.getLatestDialog();
		assertTrue(web.isShowing());
		assertEquals(server.getHttpUrl().replace("/imusic", "/page/order-301"),
				TestSupport.page(web.getWindow().getDecorView()).getLastLoadedUrl());

		// The JSON array's first element, "finish", is the message the page posts. Idling the
		// looper lets the resulting dismissal run before the check.
		TestSupport.bridge(web.getWindow().getDecorView()).exec("MessageManage", "post_msg", "close", "[\"finish\",{}]");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(web.isShowing());
	}
}
