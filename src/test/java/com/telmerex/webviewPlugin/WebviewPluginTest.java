/*
 * Signs in to the stub server, opens the life tab and drives its web page in two ways. The first
 * runs the PlayMusic plugin action through the test bridge and waits for the main player to start
 * on the marked song. The second hands links to the page's WebViewClient and checks which intent
 * is started. TestSupport.tearDown releases the server after each test.
 */
package com.telmerex.webviewPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telmerex.music.Status;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.crbtcool.ui.WebFragment;
import com.zenteza.stub.server.ImusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** “生活”标签页里的页面调用 PlayMusic，页面里的链接经 newPage 在新页面或浏览器中打开 */
@RunWith(RobolectricTestRunner.class)
public class WebviewPluginTest {

	private ImusicApplication app;
	private ImusicServer server;
	private View lifePage;

	@Before
	public void setUp() throws Exception {
		app = (ImusicApplication) RuntimeEnvironment.getApplication();
		server = TestSupport.signIn(app);
		lifePage = TestSupport.openLifeTab();
	}

	@After
	public void tearDown() {
		TestSupport.tearDown(server);
	}

	@Test
	public void playOnlineStartsTheMainPlayerOnTheMarkedSong() throws Exception {
		// The player service is connected first so PlayMusic has a player to start.
		TestSupport.connectPlayerService(RuntimeEnvironment.getApplication(), 8000);
		// base is the server root; the song files are served under /file below it.
		String base = server.getHttpUrl().replace("/imusic", "");
		// The entry marked isPlaying true, the second one, is expected to play, not the first in
		// the list.
		TestSupport.bridge(lifePage).exec("PlayMusic", "play_online", "PlayMusic1",
				"[{\"musicName\":\"晨光\",\"artist\":\"林晓雨\",\"resID\":101,\"type\":5,\"url\":\"" + base + "/file/101.wav\"},"
				+ "{\"musicName\":\"远山\",\"artist\":\"陈远山\",\"resID\":103,\"type\":5,\"url\":\"" + base
				+ "/file/103.wav\",\"isPlaying\":true}]");

		assertTrue(TestSupport.waitFor(0, () -> MusicPlayerServiceManager.getPlayerStatus() == Status.started));
		assertEquals(base + "/file/103.wav", MusicPlayerServiceManager.getMusicUrl());
		assertEquals("远山", app.getPlayModel().musicName);
		// The plugin reports success by loading a cordova.callbackSuccess JavaScript URL carrying
		// the callback id PlayMusic1 and status 1.
		assertEquals("javascript:cordova.callbackSuccess('PlayMusic1',{\"status\":1,\"message\":\"OK\",\"keepCallback\":false});",
				TestSupport.page(lifePage).getLastLoadedUrl());
	}

	@Test
	public void newpage1LinkOpensAWebFragmentTitledFromTheUrl() {
		String url = server.getHttpUrl().replace("/imusic", "/info/101") + "?newpage=1&title=晨光";
		ShadowWebView page = TestSupport.page(lifePage);

		// A true return means the WebView does not load the link itself. newpage=1 starts
		// EmptyActivity hosting WebFragment, takes the title from the title query parameter and
		// passes on the full URL.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(null, url));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(EmptyActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(WebFragment.class.getName(), next.getStringExtra(EmptyActivity.FRAGMENT_CLASS_NAME));
		assertEquals("晨光", next.getStringExtra("title"));
		assertEquals(url, next.getStringExtra("url"));
	}

	@Test
	public void newpage2LinkOpensTheBrowser() {
		String url = server.getHttpUrl().replace("/imusic", "/info/103") + "?newpage=2";

		// newpage=2 instead hands the unchanged URL to an ACTION_VIEW intent.
		assertTrue(TestSupport.page(lifePage).getWebViewClient().shouldOverrideUrlLoading(null, url));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(Uri.parse(url), next.getData());
	}
}
