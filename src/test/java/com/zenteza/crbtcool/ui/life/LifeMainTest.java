/*
 * Tests the Life tab after a stub sign-in. The infoUrl config must equal the stub server's URL
 * with /imusic replaced by /info, and must be the page's last loaded URL. A connection error fed
 * to the page's WebViewClient must hide the web view and show the hint image. setUp signs in
 * before each test and tearDown goes through TestSupport.
 */
package com.zenteza.crbtcool.ui.life;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.telmerex.net.NetConfig;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.stub.server.ImusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 主页第 4 个标签“生活”：登录所得配置里的 infoUrl 在 DroidGap 中加载，加载失败时显示提示 */
@RunWith(RobolectricTestRunner.class)
public class LifeMainTest {

	private ImusicServer server;

	@Before
	public void setUp() throws Exception {
		ImusicApplication app = (ImusicApplication) RuntimeEnvironment.getApplication();
		server = TestSupport.signIn(app);
	}

	@After
	public void tearDown() {
		TestSupport.tearDown(server);
	}

	@Test
	public void lifeTabLoadsTheInfoUrlOfTheServerConfig() {
		View life = TestSupport.openLifeTab();

		// A null default makes a missing key fail the equality check below.
		String infoUrl = NetConfig.getStringConfig("infoUrl", null);
		assertEquals(server.getHttpUrl().replace("/imusic", "/info"), infoUrl);
		assertEquals(infoUrl, TestSupport.page(life).getLastLoadedUrl());
	}

	@Test
	public void aFailedLoadShowsTheLoadErrorHint() {
		View life = TestSupport.openLifeTab();
		String infoUrl = NetConfig.getStringConfig("infoUrl", null);
		// Robolectric 的 WebView 不联网：按 WebView 的顺序回调一次失败的加载
		WebViewClient client = TestSupport.page(life).getWebViewClient();
		// Null is passed for the WebView; the error comes before the finish call, and idling the
		// main looper afterwards runs any posted UI work before the visibility checks.
		client.onReceivedError(null, WebViewClient.ERROR_CONNECT, "refused", infoUrl);
		client.onPageFinished(null, infoUrl);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.GONE, life.findViewById(R.id.dgWebView).getVisibility());
		assertEquals(View.VISIBLE, life.findViewById(R.id.imgHint).getVisibility());
	}
}
