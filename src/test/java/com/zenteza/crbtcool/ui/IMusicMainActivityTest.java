/*
 * Checks IMusicMainActivity against an ImusicServer started for each test and a local database
 * seeded in setUp with two Ring rows, one DownloadInfo and one Notification. Tests open the screen
 * with TestSupport.main and read it as text. texts() joins visible strings with '|', tapTile
 * scrolls the tile grid to a title and clicks its AbsShortcut, and join drives the member
 * plug-in's dialog. The member test runs join twice, first before and then after
 * server.setPaid(true), so that order is what separates refusal from success.
 */
package com.zenteza.crbtcool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.imusic.service.ShortcutService;
import com.telmerex.model.DownloadInfo;
import com.telmerex.model.Notification;
import com.telmerex.model.Ring;
import com.telmerex.module.ModuleManager;
import com.telmerex.module.ViewModuleProxy;
import com.telmerex.net.NetConfig;
import com.telmerex.net.imusic.element.ResBase;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.module.IMusicPluginDialogActivity;
import com.zenteza.crbtcool.ui.advise.FunctionList;
import com.zenteza.crbtcool.ui.myself.AbsShortcut;
import com.zenteza.crbtcool.ui.myself.module.LocalMusicLove;
import com.zenteza.crbtcool.ui.myself.module.LocalMusicMessage;
import com.zenteza.stub.member.MemberPlugin;
import com.zenteza.stub.server.ImusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 主页：四个标签从“在线”开始；“我的音乐”的磁贴数本地库；点“我的消息”进消息中心，点“我的最爱”“意见反馈”进各自页面；底部网页广告条；“在线”里的会员专区先过会员门槛 */
@RunWith(RobolectricTestRunner.class)
public class IMusicMainActivityTest {

    private ImusicApplication app;
    private ImusicServer server;

    @Before
    public void setUp() throws Exception {
        app = (ImusicApplication) RuntimeEnvironment.getApplication();
        server = TestSupport.server(app);
        DefaultDAO dao = new DefaultDAO(app);
        // Two rings make 我的振铃 read 2首; the one download and the one notification give their tiles
        // a count of 1 and a badge of 1.
        for (int i = 0; i < 2; i++) {
            Ring ring = new Ring();
            ring.musicName = "铃声" + i;
            dao.insert(ring);
        }
        DownloadInfo unfinished = new DownloadInfo();
        unfinished.musicName = "远山";
        dao.insert(unfinished);
        Notification message = new Notification();
        message.kind = 7;
        message.message = "欢迎使用爱音乐";
        dao.insert(message);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** 视图树里看得到的文字，用“|”连起来 */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Invisible subtrees are skipped. Each string is followed by '|', so an exact expected
        // value ends with '|'.
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                sb.append(((TextView) v).getText()).append('|');
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void fourTabsAndTilesCountingTheLocalDatabase() throws Exception {
        IMusicMainActivity main = TestSupport.main();

        // The tabs read in this order, but the pager opens on item 1, so the screen starts on the
        // second tab.
        assertEquals("我的音乐|在线|搜索|乐现场|", texts(main.findViewById(R.id.mainTabs)));
        ViewPager pager = (ViewPager) main.findViewById(R.id.mainPager);
        assertEquals(1, pager.getCurrentItem());
        View tiles = pager.findViewWithTag("我的音乐");
        // Counts appear after the screen shows, so the test waits for the 2 ring count before
        // comparing the whole string.
        TestSupport.run("tile counts", () -> texts(tiles).contains("我的振铃|2首|"));
        // 未下完的下载与未读消息另有角标
        assertEquals("我的歌单|0个|本地音乐|0首|我的下载|1首|1|我的彩铃|0首|我的振铃|2首|我的消息|1条|1|", texts(tiles));
    }

    /** 在“我的音乐”里点标题为 title 的磁贴（先把磁贴表滚到它） */
    private static void tapTile(IMusicMainActivity main, String title) throws Exception {
        View tiles = ((ViewPager) main.findViewById(R.id.mainPager)).findViewWithTag("我的音乐");
        // The grid is the first GridView under the page tagged 我的音乐.
        GridView grid = TestSupport.first(tiles, GridView.class);
        // Each poll selects every adapter position whose tile name matches, which scrolls the grid
        // so a view gets built for it. The poll ends once that title's view can be found.
        TestSupport.run("tile " + title, () -> {
            for (int i = 0; i < grid.getCount(); i++) {
                if (title.equals(((ShortcutService.ShortcutInfo) grid.getItemAtPosition(i)).name)) {
                    grid.setSelection(i);
                }
            }
            return TestSupport.find(tiles, title) != null;
        });
        View tile = TestSupport.find(tiles, title);
        // The found view holds the title text; climbing parents up to the AbsShortcut reaches the
        // view that takes the click.
        while (!(tile instanceof AbsShortcut)) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
    }

    @Test
    public void messageTileOpensMessageCentre() throws Exception {
        IMusicMainActivity main = TestSupport.main();
        tapTile(main, "我的消息");

        // TestSupport.next yields the activity started from main, here a MainActivity whose
        // fmMiniOther fragment lists the messages.
        MainActivity centre = TestSupport.next(main);
        assertTrue(centre.getSupportFragmentManager().findFragmentById(R.id.fmMiniOther) instanceof LocalMusicMessage);
        ListView list = (ListView) centre.findViewById(R.id.playlist);
        // Exactly one row: the notification inserted in setUp.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("欢迎使用爱音乐"));
    }

    @Test
    public void memberCatalogueOpensOnlyAfterJoiningIsPaid() throws Exception {
        IMusicMainActivity main = TestSupport.main();
        // Waits first for ModuleManager to find a plug-in for MemberPlugin.ACTION, then for the
        // online tab's view module to load and list 会员专区.
        TestSupport.run("member plug-in", () -> ModuleManager.searchPlugin(app, MemberPlugin.ACTION, null) != null);
        ViewModuleProxy onlineTab = (ViewModuleProxy) ((ViewPager) main.findViewById(R.id.mainPager)).findViewWithTag("在线");
        TestSupport.run("online catalogues", () -> onlineTab.getViewModuel() != null && memberCatalogue(onlineTab) >= 0);

        // 计费替身未付款：加入不成，插件回 0
        join(main, onlineTab);
        // With the server not yet paid, join must end in an AlertDialog with the members-only
        // text, and no activity may have been started.
        TestSupport.run("refused", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("抱歉,只有会员才可访问该资源!", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Once paid, the second join must open an Intent naming the online.main view module, with
        // 会员专区 in its params.
        server.setPaid(true);
        join(main, onlineTab);
        // A one-element array lets the lambda store the Intent it polls, since a lambda can only
        // capture effectively final locals.
        Intent[] opened = new Intent[1];
        TestSupport.run("catalogue opened", () -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals("online.main", opened[0].getStringExtra("contentViewModuleName"));
        assertTrue(opened[0].getStringExtra("params").contains("会员专区"));
    }

    /** “在线”列表里“会员专区”的位置 */
    private static int memberCatalogue(ViewModuleProxy onlineTab) {
        ListView list = (ListView) onlineTab.getViewModuel().findViewById("list");
        // Only ResBase items are compared by resName. -1 means the catalogue isn't listed yet,
        // which the wait in the member test treats as not ready.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ResBase && "会员专区".equals(((ResBase) list.getAdapter().getItem(i)).resName)) {
                return i;
            }
        }
        return -1;
    }

    /** 点“会员专区”，在会员插件弹出的对话框里点“加入” */
    private static void join(IMusicMainActivity main, ViewModuleProxy onlineTab) throws Exception {
        TestSupport.clickItem((ListView) onlineTab.getViewModuel().findViewById("list"), memberCatalogue(onlineTab));
        // Idling lets the click's work start the plug-in dialog activity, which is then built by
        // hand from the started Intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(main).getNextStartedActivity();
        IMusicPluginDialogActivity join = Robolectric.buildActivity(IMusicPluginDialogActivity.class, dialog).setup().get();
        TestSupport.run("join dialog", () -> TestSupport.find(join.getWindow().getDecorView(), "该内容只有会员才能收听，加入会员吗？") != null);
        TestSupport.find(join.getWindow().getDecorView(), "加入").performClick();
    }

    @Test
    public void favouriteAndSuggestionTilesOpenTheirPages() throws Exception {
        IMusicMainActivity main = TestSupport.main();

        tapTile(main, "我的最爱");
        MainActivity favourites = TestSupport.next(main);
        assertTrue(favourites.getSupportFragmentManager().findFragmentById(R.id.fmMiniOther) instanceof LocalMusicLove);

        tapTile(main, "意见反馈");
        assertEquals(FunctionList.class.getName(), TestSupport.<EmptyActivity>next(main).getContentClassName());
    }

    @Test
    public void bottomStripShowsTheServedPageAndItsCloseButtonHidesIt() throws Exception {
        IMusicMainActivity main = TestSupport.main();
        View strip = main.findViewById(R.id.msgBottom);
        // onlineDownUrl must be the server URL with /imusic replaced by /page/ad, and the strip
        // must have loaded exactly that URL.
        String url = NetConfig.getStringConfig("onlineDownUrl", null);
        assertEquals(server.getHttpUrl().replace("/imusic", "/page/ad"), url);
        assertEquals(url, TestSupport.page(strip).getLastLoadedUrl());

        // The page content must contain the festival text and the strip must start visible; the
        // close button then sets it to GONE, not merely INVISIBLE.
        assertTrue(TestSupport.browse(strip).contains("夏日音乐节"));
        assertEquals(View.VISIBLE, strip.getVisibility());

        main.findViewById(R.id.btnMsgClose).performClick();
        assertEquals(View.GONE, strip.getVisibility());
    }
}
