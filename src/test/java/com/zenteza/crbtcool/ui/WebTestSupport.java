package com.zenteza.crbtcool.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.telmerex.globalLibrary.view.webview.DroidGap;
import com.telmerex.imusic.net.UserAuthorizeService;
import com.telmerex.module.ModuleManager;
import com.telmerex.net.NetConfig;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdUserAuthorize;
import com.telmerex.view.ViewModuleProxy;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.module.LoadRemoteModuleNetUtil;
import com.zenteza.stub.server.ImusicServer;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowWebView;

/** 网页类测试共用：在服务器替身上登录，取 DroidGap 里的 WebView */
public final class WebTestSupport {

	private WebTestSupport() {
	}

	/** 启动服务器替身，并像 LoadingActivity.initNetWork 那样登录，应答的 config 写入 NetConfig */
	public static ImusicServer signIn(final ImusicApplication app) throws Exception {
		ImusicServer server = new ImusicServer();
		server.start();
		app.getSharedPreferences("imusic_netConfig", 0).edit().putString("httpUrl", server.getHttpUrl()).commit();
		NetConfig.init(app);
		final UserAuthorizeService service = new UserAuthorizeService();
		final boolean[] done = { false };
		NetworkManager.getInstance().connector(app, service.getCmdUserAuthorise(app), new QuietHandler(app) {
			@Override
			protected void networkEnd(Object response) {
				NetConfig.setConfig("isAuthenticated", true, false);
				service.parserCmdUserAuthorize(app, (CmdUserAuthorize) response);
				done[0] = true;
			}
		});
		assertTrue("signed in", waitFor(() -> done[0]));
		return server;
	}

	/** 主页要的注册，与 LoadingActivity.initModuleManager 相同 */
	public static void registerModuleClasses(ImusicApplication app) {
		ModuleManager.registViewModuleProxy(app, ViewModuleProxy.class);
		ModuleManager.registNetUtil(app, LoadRemoteModuleNetUtil.class);
	}

	/** 等后台线程的结果（至多 10 秒），其间跑主线程消息 */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	/** 视图里 R.id.dgWebView 这个 DroidGap 所含的页面 */
	public static ShadowWebView page(View root) {
		DroidGap droidGap = (DroidGap) root.findViewById(R.id.dgWebView);
		return shadowOf((WebView) droidGap.getChildAt(droidGap.getChildCount() - 1));
	}

	/** 页面里的 JS 拿到的 DroidGap 对象 */
	public static DroidGap bridge(View root) {
		return (DroidGap) page(root).getJavascriptInterface("DroidGap");
	}
}
