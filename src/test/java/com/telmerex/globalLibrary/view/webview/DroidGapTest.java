/*
 * Robolectric tests of DroidGap, a view that holds a WebView. setUp finds the child WebView, adds
 * a listener that records each message it receives, and takes the "DroidGap" object so tests can
 * call exec(service, action, callbackId, JSON args) the way page script does. Answers are checked
 * as the javascript: URL last loaded into the WebView, and page-load outcomes as Handler message
 * codes.
 */
package com.telmerex.globalLibrary.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** 页面 JS 经 DroidGap 调插件、结果回到页面回调；页面加载的成败消息 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DroidGapTest {

	private DroidGap droidGap;
	private WebView webView;
	private ShadowWebView page;
	private DroidGap bridge;
	private final List<String> received = new ArrayList<String>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		droidGap = new DroidGap(activity);
		activity.setContentView(droidGap);
		droidGap.addListener(new DroidGap.DroidGapListener(activity) {
			@Override
			public void handleMessage(String what, String params) {
				received.add(what + " " + params);
			}
		});
		// If there are several WebView children, the last one found is used.
		for (int i = 0; i < droidGap.getChildCount(); i++) {
			if (droidGap.getChildAt(i) instanceof WebView) {
				webView = (WebView) droidGap.getChildAt(i);
			}
		}
		page = shadowOf(webView);
		// 页面里的 JS 拿到的对象
		bridge = (DroidGap) page.getJavascriptInterface("DroidGap");
	}

	@Test
	public void postMsgReachesTheListenersAndAnswersTheCallback() {
		bridge.exec("MessageManage", "post_msg", "MessageManage1", "[\"finish\",{\"n\":1}]");

		// The listener gets what "finish" and, as params, the JSON text of the second array
		// element.
		assertEquals("[finish {\"n\":1}]", received.toString());
		assertEquals("javascript:cordova.callbackSuccess('MessageManage1',"
				+ "{\"status\":1,\"message\":true,\"keepCallback\":false});", page.getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void setSizeResizesTheDroidGapByTheScreenDensity() {
		// At hdpi the density is 1.5, so 200x50 becomes 300x75 pixels.
		bridge.exec("LayoutManage", "set_size", "LayoutManage2", "[200,50]");

		assertEquals(300, droidGap.getLayoutParams().width);
		assertEquals(75, droidGap.getLayoutParams().height);
	}

	@Test
	public void unknownActionAnswersTheErrorCallback() {
		bridge.exec("MessageManage", "no_such_action", "MessageManage3", "[]");

		// The URL is passed as the assertion message so a failure shows it.
		assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl()
				.startsWith("javascript:cordova.callbackError('MessageManage3',{\"status\":9,"));
		assertTrue(received.isEmpty());
	}

	@Test
	public void aFailedPageReportsTheErrorAndNoSuccess() {
		final List<Integer> whats = new ArrayList<Integer>();
		droidGap.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				whats.add(msg.what);
			}
		});
		droidGap.loadUrl("http://127.0.0.1:9/life.html");
		// Robolectric 的 WebView 不联网：按 WebView 的顺序回调一次失败的加载
		WebViewClient client = page.getWebViewClient();
		client.onPageStarted(webView, "http://127.0.0.1:9/life.html", null);
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:9/life.html");
		client.onPageFinished(webView, "http://127.0.0.1:9/life.html");
		// Handler messages go through the main looper and are only delivered when it is idled.
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly 3 and then 4; a success message would add another entry.
		assertEquals("[3, 4]", whats.toString());
	}
}
