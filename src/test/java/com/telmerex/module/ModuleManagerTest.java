/*
 * Robolectric tests of ModuleManager's plugin system. setUp starts an ImusicServer, marks the
 * session authenticated, registers modules and the host activity class, and installs the asset
 * package, so each test starts with the package's modules, registry entries and stored APK in
 * place. The helpers load a resource type's default view module through its proxy, read the
 * ResBase rows of its "list" view without footers, and poll the main looper for up to 10 seconds
 * until rows or a done flag appear. Tests cover install, listing and paging, plugin launch, a
 * member gate, play state, uninstall and unknown modules.
 */
package com.telmerex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerex.module.db.dao.ModuleDao;
import com.telmerex.module.db.dao.RegDao;
import com.telmerex.module.db.entity.ModuleEntity;
import com.telmerex.net.NetConfig;
import com.telmerex.net.imusic.element.ResBase;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.stub.plugin.CatalogModule;
import com.zenteza.stub.plugin.CatalogPlugin;
import com.zenteza.stub.server.ImusicServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * 插件系统：内置插件包（assets/plugins/stub-plugin.apk）经 ModuleManager 自己的解析安装进注册表和模块表，
 * 在线/搜索页签的默认视图模块经服务器替身翻页，插件磁贴打开宿主 activity，会员门槛，播放状态转发，卸载，远程模块缺失。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModuleManagerTest {

    /**
     * Asset path passed to parseAssetPackage; the installed copy is stored as stub-plugin.apk
     * under the installed-plugin store path.
     */
    private static final String PACKAGE = "plugins/stub-plugin.apk";
    private Context context;
    private ImusicServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(context);
        NetConfig.setConfig("isAuthenticated", true, false);
        TestSupport.registerModules(context);
        ModuleManager.registPluginActivity(context, "com.zenteza.crbtcool.module.IMusicPluginActivity");
        ModuleManager.parseAssetPackage(context, PACKAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls the main looper every 10 ms until a callback sets done[0], and fails if 10 seconds
     * pass first.
     */
    private static void waitFor(boolean[] done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            // Idling runs main-thread posts, so callbacks posted there can set the flag.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done[0]);
    }

    /** 取默认视图模块并同步加载，返回代理 */
    private ViewModuleProxy tab(int resType) {
        // Negative types stand for tabs: -1 resolves to online.main and -2 to search.main, as the
        // install test shows.
        ModuleEntity entity = ModuleManager.getResDefaultModule(context, resType, true);
        ViewModuleProxy proxy = ModuleManager.getViewModuleProxy(context, entity.name, entity.version);
        proxy.initViewModule(null, null, false);
        // Runs whatever the load posted to the main thread before the proxy is used.
        shadowOf(Looper.getMainLooper()).idle();
        return proxy;
    }

    private static List<ResBase> records(ViewModuleProxy proxy) {
        ListView list = (ListView) proxy.getViewModuel().findViewById("list");
        List<ResBase> records = new ArrayList<ResBase>();
        // Footer rows are left out; only the leading data rows are cast to ResBase.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            records.add((ResBase) list.getAdapter().getItem(i));
        }
        return records;
    }

    /**
     * Unlike waitFor it does not assert; on timeout it returns and the caller's assertions decide.
     */
    private static void waitForRecords(final ViewModuleProxy proxy) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (records(proxy).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void assetPackageInstallsIntoRegistryAndModuleTables() {
        List<ModuleEntity> modules = new ModuleDao(context).query(null, null);
        // The package installs four modules. -1 and -2 resolve to the online and search view
        // modules, and type 32 resolves to a module of moduleType 2.
        assertEquals(4, modules.size());
        assertEquals("online.main", ModuleManager.getResDefaultModule(context, -1, true).name);
        assertEquals("search.main", ModuleManager.getResDefaultModule(context, -2, true).name);
        assertEquals(2, ModuleManager.getResDefaultModule(context, 32, false).moduleType);
        assertEquals(CatalogPlugin.ACTION, ModuleManager.getMainPluginList(context).get(0).action);
        // Three registry entries under the desktop shortcut key.
        assertEquals(3, new RegDao(context).queryRegs("system/desktop/shortcut").size());
        // The APK is copied into the installed-plugin store.
        assertTrue(new File(ModuleManager.getInstalledPluginStorePath(context), "stub-plugin.apk").exists());
    }

    @Test
    public void onlineTabShowsCatalogsAndPagesTheOneOpened() throws Exception {
        ViewModuleProxy proxy = tab(-1);
        JSONArray data = new JSONArray();
        data.put(new JSONObject("{\"resId\":11,\"resType\":32,\"resName\":\"新歌速递\"}"));
        data.put(new JSONObject("{\"resId\":12,\"resType\":32,\"resName\":\"热门彩铃\"}"));
        // setData fills the list with two catalogs of resType 32, in the order given.
        proxy.sendMsgToModule(new JSONObject().put("action", "setData").put("data", data).toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("新歌速递", records(proxy).get(0).resName);

        ((CatalogModule) proxy.getViewModuel()).open(records(proxy).get(0));
        shadowOf(Looper.getMainLooper()).idle();
        waitForRecords(proxy);
        assertEquals(CatalogModule.PAGE_SIZE, records(proxy).size());
        assertEquals(101L, (long) records(proxy).get(0).resId);
    }

    @Test
    public void searchTabListsOnlyWhatMatches() throws Exception {
        ViewModuleProxy proxy = tab(-2);
        IViewModule module = proxy.getViewModuel();
        ((EditText) module.findViewById("searchKey")).setText("麦田");
        module.findViewById("searchButton").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForRecords(proxy);
        assertEquals(1, records(proxy).size());
        // The server returns a single row, named as the search key.
        assertEquals("麦田", records(proxy).get(0).resName);
    }

    /** 在线、搜索页签的列表划到底：PageListView 经 CatalogPaginator / SearchPaginator 要来第二页，接在第一页后面 */
    @Test
    public void swipingToTheEndLoadsTheNextPage() throws Exception {
        ViewModuleProxy online = tab(-1);
        online.sendMsgToModule("{\"action\":\"setData\",\"data\":[{\"resId\":11,\"resType\":32,\"resName\":\"新歌速递\"}]}");
        // The list needs a real layout in a window so its rows exist for the click and the swipe.
        ListView list = shown(online);
        TestSupport.clickItem(list, 0);
        // The first page of this catalog holds three rows, starting at resId 101.
        TestSupport.waitFor("first page", () -> records(online).size() == 3 && records(online).get(0).resId == 101L);
        // Swiping past the last row asks for the next page, which is appended: three rows plus one
        // gives four, and the fourth is 104.
        swipeUp(list);
        TestSupport.waitFor("second page", () -> records(online).size() == 4);
        assertEquals(104L, (long) records(online).get(3).resId);

        ViewModuleProxy search = tab(-2);
        list = shown(search);
        ((EditText) search.getViewModuel().findViewById("searchKey")).setText("山");
        search.getViewModuel().findViewById("searchButton").performClick();
        // This key gives three rows at first; after the swipe a fourth is appended at index 3.
        TestSupport.waitFor("first page", () -> records(search).size() == 3);
        swipeUp(list);
        TestSupport.waitFor("second page", () -> records(search).size() == 4);
        assertEquals("远山来信", records(search).get(3).resName);
    }

    /** 像主页的页签那样把模块视图放进窗口里排版，返回其列表 */
    private static ListView shown(ViewModuleProxy proxy) {
        // Each call uses a new Activity; setContentView attaches the proxy so layout and touch
        // handling run.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(proxy);
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) proxy.getViewModuel().findViewById("list");
    }

    /** 手指按住列表最后一行，慢慢往上划再松开 */
    private static void swipeUp(ListView list) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // One pixel above the bottom of the last visible row, so the touch lands inside it.
        float y = list.getChildAt(list.getChildCount() - 1).getBottom() - 1;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves 100 px up half a second after the press, then lifts there half a second later.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y - 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pluginTileOpensItsHostActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the catalog plugin with a title; the host activity is launched with the module
        // name as an extra.
        ModuleManager.startPlugin(activity, CatalogPlugin.ACTION, "{\"title\":\"在线音乐\"}", null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("online.main", started.getStringExtra("contentViewModuleName"));
        // Resolving the started intent checks that it targets the activity class registered in
        // setUp.
        assertEquals("com.zenteza.crbtcool.module.IMusicPluginActivity",
                context.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }

    /** 会员插件替身：结束时返回 return=0（未满足权限） */
    public static class RefusingPlugin extends Plugin {
        /**
         * Sends its onFinished message as soon as it is started, with no UI.
         */
        protected void startPlugin(Context context, String param) {
            notifyMsgListener("{\"action\":\"onFinished\",\"return\":0}");
        }
        public String getName() { return "test.member"; }
        public String getVersion() { return "1.0"; }
        public String getAction() { return "test.member"; }
        public String getContentViewModuleName() { return null; }
        public String getContentViewModuleVersion() { return null; }
    }

    @Test
    public void memberGateRefusesPluginWhosePrerequisiteFails() {
        // Saved straight into the module table so ModuleManager can find it by the action named in
        // actionList.
        ModuleEntity member = new ModuleEntity();
        member.name = member.action = "test.member";
        member.version = "1.0";
        member.moduleType = IModule.TYPE_Plugin;
        member.className = RefusingPlugin.class.getName();
        new ModuleDao(context).save(member);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The actionList entry whose actionFun is test.member makes startPlugin run that plugin
        // first, and its refusal stops the launch.
        ModuleManager.startPlugin(activity, CatalogPlugin.ACTION,
                "{\"actionList\":[{\"actionType\":2,\"actionFun\":\"test.member\",\"actionName\":\"会员\"}]}", null);
        shadowOf(Looper.getMainLooper()).idle();

        // No activity is started; an alert dialog is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("抱歉,只有会员才可访问该资源!",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void playStateBroadcastReachesRegisteredModule() throws Exception {
        ViewModuleProxy proxy = tab(-1);
        proxy.sendMsgToModule("{\"action\":\"setData\",\"data\":[{\"resId\":101,\"resType\":5,\"resName\":\"晨光\"}]}");
        // Same resId as the row; state 1 gives the row's text a "▶ " prefix.
        context.sendBroadcast(new Intent("com.zenteza.brctcool.play.statechanged")
                .putExtra("resId", 101L).putExtra("state", 1).putExtra("musicType", 0));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) proxy.getViewModuel().findViewById("list");
        // getView builds the row afresh, so it shows the state just received.
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("▶ 晨光", row.getText().toString());
    }

    @Test
    public void uninstallModuleRemovesThePackage() {
        final int[] state = { -1 };
        // Uninstalls by action with no package name; the listener has already been called with 0
        // when uninstallModule returns.
        ModuleManager.uninstallModule(context, null, CatalogPlugin.ACTION, new ModuleManager.UninstallListener() {
            public void onFinished(int s) {
                state[0] = s;
            }
        });
        assertEquals(0, state[0]);
        // All four modules, both tab defaults, the main plugin list entry and the stored APK are
        // gone.
        assertTrue(new ModuleDao(context).query(null, null).isEmpty());
        assertNull(ModuleManager.getResDefaultModule(context, -1, true));
        assertTrue(ModuleManager.getMainPluginList(context).isEmpty());
        assertFalse(new File(ModuleManager.getInstalledPluginStorePath(context), "stub-plugin.apk").exists());
    }

    @Test
    public void getModuleFailsOnUnknownModule() throws Exception {
        final boolean[] done = { false };
        final int[] state = { -1 };
        // The result comes through loadFinished; waitFor idles the main looper until it runs.
        ModuleManager.getViewModule(context, "no.such.module", "1.0", new ModuleManager.ModuleLoadListener() {
            public boolean onProcess(int maxProgress, int progress) {
                return false;
            }

            public void loadFinished(int loadState, IModule module) {
                state[0] = loadState;
                done[0] = true;
            }
        });
        waitFor(done);
        // An unknown name and version end in STATE_ERROR.
        assertEquals(ModuleManager.ModuleLoadListener.STATE_ERROR, state[0]);
    }
}
