/*
 * Robolectric tests of the IMusicService plugin as called from the page on the life tab. setUp
 * signs in through TestSupport against an ImusicServer, opens the tab, and keeps the tab's bridge
 * object and WebView shadow. Each test calls bridge.exec the way page script does, then reads the
 * answer from the cordova.callbackSuccess URL last loaded into the page.
 */
package com.telmerex.imusic.web.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telmerex.globalLibrary.view.webview.DroidGap;
import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.net.NetConfig;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.stub.server.ImusicServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** “生活”标签页里的页面经 IMusicService 打开资源、取登录参数、弹原生对话框 */
@RunWith(RobolectricTestRunner.class)
public class IMusicServiceTest {

	private ImusicApplication app;
	private ImusicServer server;
	private DroidGap bridge;
	private ShadowWebView page;

	@Before
	public void setUp() throws Exception {
		app = (ImusicApplication) RuntimeEnvironment.getApplication();
		server = TestSupport.signIn(app);
		View lifePage = TestSupport.openLifeTab();
		bridge = TestSupport.bridge(lifePage);
		page = TestSupport.page(lifePage);
	}

	@After
	public void tearDown() {
		TestSupport.tearDown(server);
	}

	/** 页面回调里的 message */
	private JSONObject callbackMessage(String callbackId) throws Exception {
		// The URL has the form "javascript:cordova.callbackSuccess('id',{...});". Dropping the
		// prefix and the final two characters leaves the JSON whose message field is returned.
		String url = page.getLastLoadedUrl();
		String prefix = "javascript:cordova.callbackSuccess('" + callbackId + "',";
		assertTrue(url, url.startsWith(prefix));
		return new JSONObject(url.substring(prefix.length(), url.length() - 2)).getJSONObject("message");
	}

	@Test
	public void showResourceOfASongPlaysItInTheMainPlayer() throws Exception {
		// The player service is connected first so that show_resource has a main player to hand
		// the song to.
		TestSupport.connectPlayerService(RuntimeEnvironment.getApplication(), 8000);
		// The single argument is a JSON string that itself holds JSON, so its quotes are escaped
		// twice.
		bridge.exec("IMusicService", "show_resource", "IMusicService1",
				"[\"{\\\"resId\\\":105,\\\"resType\\\":5,\\\"resName\\\":\\\"麦田\\\",\\\"singer\\\":\\\"青禾乐队\\\"}\"]");

		// 页面只给了资源，播放地址由主播放器向服务器取（get_ring）
		assertTrue(TestSupport.waitFor(0, () -> MusicPlayerServiceManager.getPlayerStatus() == Status.started));
		// The play URL is the server's /file/<resId>.wav path, here 105.
		assertEquals(server.getHttpUrl().replace("/imusic", "/file/105.wav"), MusicPlayerServiceManager.getMusicUrl());
		assertEquals(105, app.getPlayModel().resID);
		assertTrue(page.getLastLoadedUrl().startsWith("javascript:cordova.callbackSuccess('IMusicService1',{\"status\":1,"));
	}

	@Test
	public void getAppInfoAnswersTheSignInRequest() throws Exception {
		bridge.exec("IMusicService", "get_app_info", "IMusicService2", "[]");

		JSONObject info = callbackMessage("IMusicService2");
		assertEquals(NetConfig.getStringConfig("sessionId", null), info.getString("sessionId"));
		assertTrue(info.getString("sessionId").startsWith("S"));
		assertEquals("704", info.getString("serviceCode"));
		assertEquals(3, info.getInt("platformId"));
	}

	@Test
	public void showAlertDialogUsesTheAppStringsAndAnswersTheButton() throws Exception {
		bridge.exec("IMusicService", "show_alert_dialog", "IMusicService3", "[{\"msg\":\"确定删除吗？\"}]");
		// The dialog appears only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("提示", ((TextView) dialog.findViewById(R.id.dialogTitleText)).getText().toString());
		assertEquals("确定删除吗？", ((TextView) dialog.findViewById(R.id.dialogMsg)).getText().toString());
		TextView ok = (TextView) dialog.findViewById(R.id.btnOK);
		assertEquals("确定", ok.getText().toString());
		// Clicking OK closes the dialog and, once the looper runs, answers the callback with
		// button "ok".
		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("ok", callbackMessage("IMusicService3").getString("button"));
		assertTrue(!dialog.isShowing());
	}
}
