package com.zenteza.crbtcool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.telmerex.imusic.service.LoadingDataManager;
import com.telmerex.net.NetConfig;
import com.zenteza.crbtcool.R;
import com.zenteza.stub.server.ImusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** 启动页：皮肤、模块、登录三步走完后进主页；没网也进主页；get_loading_data 带来的新启动图下次启动显示 */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private ImusicApplication app;
    private ImusicServer server;

    @Before
    public void setUp() throws Exception {
        app = (ImusicApplication) RuntimeEnvironment.getApplication();
        server = TestSupport.server(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartShowsGuideThenLaterStartsOpenMainScreen() throws Exception {
        LoadingActivity splash = Robolectric.setupActivity(LoadingActivity.class);

        Intent next = TestSupport.guide(TestSupport.splash(splash));

        assertEquals(IMusicMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        next = TestSupport.splash(Robolectric.setupActivity(LoadingActivity.class));
        assertEquals(IMusicMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(NetConfig.getBooleanConfig("isAuthenticated", false));
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.hasExtra(Intent.EXTRA_SHORTCUT_INTENT)).findFirst().get().getAction());
    }

    @Test
    public void withoutNetworkSplashStillOpensMainScreen() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        NetConfig.setConfig("isAuthenticated", true, false);

        Intent next = TestSupport.guide(TestSupport.splash(Robolectric.setupActivity(LoadingActivity.class)));

        assertEquals(IMusicMainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(NetConfig.getBooleanConfig("isAuthenticated", true));
    }

    @Test
    public void nextStartShowsSplashPictureFromServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 主页首次显示时取启动图数据并下载图片
        TestSupport.main();
        TestSupport.run("picture", () -> new LoadingDataManager(app).getLoadingPicPath() != null);

        LoadingActivity splash = Robolectric.setupActivity(LoadingActivity.class);

        Drawable shown = splash.findViewById(R.id.imgContent).getBackground();
        assertTrue(shown instanceof BitmapDrawable);
        assertEquals(16, ((BitmapDrawable) shown).getBitmap().getWidth());
    }
}
