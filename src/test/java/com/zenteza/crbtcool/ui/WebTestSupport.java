package com.zenteza.crbtcool.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telmerex.globalLibrary.view.webview.DroidGap;
import com.telmerex.imusic.net.UserAuthorizeService;
import com.telmerex.module.ModuleManager;
import com.telmerex.music.service.MusicPlayerService;
import com.telmerex.net.NetConfig;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdUserAuthorize;
import com.telmerex.view.ViewModuleProxy;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.module.LoadRemoteModuleNetUtil;
import com.zenteza.crbtcool.ui.myself.module.LocalMusicDownload;
import com.zenteza.stub.server.ImusicServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowWebView;

/** 网页类测试共用：在服务器替身上登录，打开“生活”标签，取 DroidGap 里的页面 */
public final class WebTestSupport {

	private static ActivityController<IMusicMainActivity> mainScreen;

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

	/** 停掉测试中开始的播放（与退出时一样）、关掉打开的主页和服务器替身，免得影响同一进程里后面的测试 */
	public static void tearDown(ImusicServer server) {
		ImusicApplication.getInstence().stopPlayMusic(true);
		if (mainScreen != null) {
			mainScreen.pause().stop().destroy();
			mainScreen = null;
			// 主页把自己存进这个静态量；Robolectric 每个测试的数据目录不同，留着它后面的测试会把下载记录写进旧库
			LocalMusicDownload.imusicMainActivity = null;
		}
		server.stop();
	}

	/** 像 LoadingActivity.initModuleManager 那样注册模块类，打开主页并切到第 4 个标签“生活”，返回该标签的视图 */
	public static View openLifeTab() {
		ModuleManager.registViewModuleProxy(RuntimeEnvironment.getApplication(), ViewModuleProxy.class);
		ModuleManager.registNetUtil(RuntimeEnvironment.getApplication(), LoadRemoteModuleNetUtil.class);
		mainScreen = Robolectric.buildActivity(IMusicMainActivity.class).setup();
		IMusicMainActivity activity = mainScreen.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		return pager.findViewWithTag(activity.getResources().getStringArray(R.array.mainTabTitles)[3]);
	}

	/** Robolectric 不会自己连上播放服务：登记服务供绑定，并给所有音源一个时长，播放器才真正播放 */
	public static void connectPlayerService() {
		MusicPlayerService service = Robolectric.buildService(MusicPlayerService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), MusicPlayerService.class), service.onBind(null));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(8000, 0));
	}

	/** 等后台线程的结果（至多 10 秒），其间跑主线程消息 */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	/** 视图里第一个 DroidGap 所含的页面 */
	public static ShadowWebView page(View root) {
		DroidGap droidGap = droidGap(root);
		return shadowOf((WebView) droidGap.getChildAt(droidGap.getChildCount() - 1));
	}

	private static DroidGap droidGap(View view) {
		if (view instanceof DroidGap) {
			return (DroidGap) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			DroidGap found = droidGap(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** 页面里的 JS 拿到的 DroidGap 对象 */
	public static DroidGap bridge(View root) {
		return (DroidGap) page(root).getJavascriptInterface("DroidGap");
	}
}
