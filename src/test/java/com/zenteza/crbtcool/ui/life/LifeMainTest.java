package com.zenteza.crbtcool.ui.life;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.telmerex.net.NetConfig;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.IMusicMainActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.WebTestSupport;
import com.zenteza.stub.server.ImusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 主页第 4 个标签“生活”：登录所得配置里的 infoUrl 在 DroidGap 中加载 */
@RunWith(RobolectricTestRunner.class)
public class LifeMainTest {

	private ImusicServer server;

	@Before
	public void setUp() throws Exception {
		ImusicApplication app = (ImusicApplication) RuntimeEnvironment.getApplication();
		server = WebTestSupport.signIn(app);
		WebTestSupport.registerModuleClasses(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void lifeTabLoadsTheInfoUrlOfTheServerConfig() {
		IMusicMainActivity activity = Robolectric.buildActivity(IMusicMainActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();

		String infoUrl = NetConfig.getStringConfig("infoUrl", null);
		assertEquals(server.getHttpUrl().replace("/imusic", "/info"), infoUrl);
		assertEquals(infoUrl, WebTestSupport.page(pager.findViewWithTag(
				activity.getResources().getStringArray(R.array.mainTabTitles)[3])).getLastLoadedUrl());
	}
}
