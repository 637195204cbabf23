/*
 * Robolectric tests for the startup activity, run against a stub server that is created in setUp
 * and stopped in tearDown for every test. Each test starts the activity and passes the returned
 * Intents through the splash and guide helpers. It then checks the screen that opens next, stored
 * NetConfig flags, sent broadcasts, the plugin store directory or the splash background. Two tests
 * cut the network by clearing the active network info before the activity starts.
 */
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
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.telmerex.imusic.service.LoadingDataManager;
import com.telmerex.imusic.service.ShortcutService;
import com.telmerex.module.ModuleManager;
import com.telmerex.net.NetConfig;
import com.zenteza.crbtcool.R;
import com.zenteza.stub.server.ImusicServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** 启动页：皮肤、模块、登录三步走完后进主页；首次登录就装上服务器列出的插件；没网也进主页；get_loading_data 带来的新启动图下次启动显示 */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    /**
     * The Robolectric application cast to the app's own class; the tests read system services,
     * broadcasts and storage paths from it.
     */
    private ImusicApplication app;
    /**
     * A new instance comes from TestSupport.server for each test and is stopped after it, so no
     * test sees another test's server state.
     */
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

        // The helper output is chained: the splash step's Intent goes into the guide step, and the
        // guide step's Intent is what opens next.
        Intent next = TestSupport.guide(TestSupport.splash(splash));

        assertEquals(IMusicMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // On the second launch the Intent comes from the splash helper alone, without the guide
        // step, and it must already point at the main screen.
        next = TestSupport.splash(Robolectric.setupActivity(LoadingActivity.class));
        assertEquals(IMusicMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(NetConfig.getBooleanConfig("isAuthenticated", false));
        // Picks the first broadcast that carries a shortcut-intent extra and checks that its
        // action is the launcher's install-shortcut action; if no such broadcast exists, get()
        // throws and the test fails.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.hasExtra(Intent.EXTRA_SHORTCUT_INTENT)).findFirst().get().getAction());
    }

    @Test
    public void firstStartInstallsThePluginTheServerListsAndShowsItsTile() throws Exception {
        IMusicMainActivity main = TestSupport.main();

        // The "My music" grid is looked up by its view tag inside the main pager, not by id.
        GridView tiles = (GridView) ((ViewPager) main.findViewById(R.id.mainPager)).findViewWithTag("我的音乐");
        // The condition is passed as a lambda under a label, so the helper can check it again
        // rather than reading the tiles only once.
        TestSupport.run("member tile", () -> tileNames(tiles).contains("会员中心"));
        assertTrue(new File(ModuleManager.getInstalledPluginStorePath(app), "member-plugin.apk").exists());
    }

    /** “我的音乐”的全部磁贴名（GridView 只排得下前几个） */
    private static String tileNames(GridView tiles) {
        // Reads names from the adapter, not from laid-out children, so tiles past the visible rows
        // are included; two tiles A and B give "A|B|", and callers test it with substring
        // contains.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            sb.append(((ShortcutService.ShortcutInfo) tiles.getAdapter().getItem(i)).name).append('|');
        }
        return sb.toString();
    }

    @Test
    public void withoutNetworkSplashStillOpensMainScreen() throws Exception {
        // A null active network makes the app see no connection at startup.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        NetConfig.setConfig("isAuthenticated", true, false);

        Intent next = TestSupport.guide(TestSupport.splash(Robolectric.setupActivity(LoadingActivity.class)));

        assertEquals(IMusicMainActivity.class.getName(), next.getComponent().getClassName());
        // The default here is true, so the check passes only if the flag was explicitly stored as
        // false; the offline start must have cleared the value set before it.
        assertFalse(NetConfig.getBooleanConfig("isAuthenticated", true));
    }

    @Test
    public void pluginPackagesLeftInSharedStorageAreNotInstalled() throws Exception {
        // Puts a plugin package in external storage, outside the app's installed plugin store,
        // before an offline start.
        File shared = new File(Environment.getExternalStorageDirectory(), "crbtcoolBox/test-crbtcool/plugin/buildin");
        shared.mkdirs();
        Files.copy(getClass().getResourceAsStream("/plugins/member-plugin.apk"), new File(shared, "member-plugin.apk").toPath());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        TestSupport.guide(TestSupport.splash(Robolectric.setupActivity(LoadingActivity.class)));

        assertFalse(new File(ModuleManager.getInstalledPluginStorePath(app), "member-plugin.apk").exists());
    }

    @Test
    public void nextStartShowsSplashPictureFromServer() throws Exception {
        // External storage must report as mounted for the downloaded picture to be stored and
        // later found.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 主页首次显示时取启动图数据并下载图片
        TestSupport.main();
        // Waits until the manager reports a stored picture path, so the next launch can read it.
        TestSupport.run("picture", () -> new LoadingDataManager(app).getLoadingPicPath() != null);

        LoadingActivity splash = Robolectric.setupActivity(LoadingActivity.class);

        Drawable shown = splash.findViewById(R.id.imgContent).getBackground();
        assertTrue(shown instanceof BitmapDrawable);
        // A width of 16 pixels shows that the bitmap decoded from the server's picture is the one
        // in use, not a default resource.
        assertEquals(16, ((BitmapDrawable) shown).getBitmap().getWidth());
    }
}
