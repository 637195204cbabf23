package com.zenteza.crbtcool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.model.DownloadInfo;
import com.telmerex.model.Notification;
import com.telmerex.model.Ring;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.myself.AbsShortcut;
import com.zenteza.crbtcool.ui.myself.module.LocalMusicMessage;
import com.zenteza.stub.server.ImusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 主页：四个标签从“在线”开始；“我的音乐”的磁贴数本地库；点“我的消息”进消息中心 */
@RunWith(RobolectricTestRunner.class)
public class IMusicMainActivityTest {

    private ImusicApplication app;
    private ImusicServer server;

    @Before
    public void setUp() throws Exception {
        app = (ImusicApplication) RuntimeEnvironment.getApplication();
        server = TestSupport.server(app);
        DefaultDAO dao = new DefaultDAO(app);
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

        assertEquals("我的音乐|在线|搜索|乐现场|", texts(main.findViewById(R.id.mainTabs)));
        ViewPager pager = (ViewPager) main.findViewById(R.id.mainPager);
        assertEquals(1, pager.getCurrentItem());
        View tiles = pager.findViewWithTag("我的音乐");
        TestSupport.run("tile counts", () -> texts(tiles).contains("我的振铃|2首|"));
        // 未下完的下载与未读消息另有角标
        assertEquals("我的歌单|0个|本地音乐|0首|我的下载|1首|1|我的彩铃|0首|我的振铃|2首|我的消息|1条|1|", texts(tiles));
    }

    @Test
    public void messageTileOpensMessageCentre() throws Exception {
        IMusicMainActivity main = TestSupport.main();
        View tiles = ((ViewPager) main.findViewById(R.id.mainPager)).findViewWithTag("我的音乐");
        TestSupport.run("tiles", () -> TestSupport.find(tiles, "我的消息") != null);

        View tile = TestSupport.find(tiles, "我的消息");
        while (!(tile instanceof AbsShortcut)) {
            tile = (View) tile.getParent();
        }
        tile.performClick();

        MainActivity centre = TestSupport.next(main);
        assertTrue(centre.getSupportFragmentManager().findFragmentById(R.id.fmMiniOther) instanceof LocalMusicMessage);
        ListView list = (ListView) centre.findViewById(R.id.playlist);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("欢迎使用爱音乐"));
    }
}
