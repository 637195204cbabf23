/*
 * Drives the app end to end as a runnable entry point, not as a check, and prints the visible text
 * of each screen. It starts the ImusicServer through TestSupport, places two songs on external
 * storage and announces the storage as mounted. It then launches the splash screen into
 * IMusicMainActivity, passing through the guide when the splash asks for it. After the first
 * launch it waits for the sync, shows the tile page and the MENU popup, waits for a splash picture
 * path, and launches a second time. text() is the shared walker that turns a view tree into " |
 * "-joined visible strings, and print() and allTiles() build on it.
 */
package com.zenteza.crbtcool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.imusic.service.LoadingDataManager;
import com.telmerex.model.CRBTInfo;
import com.telmerex.model.Notification;
import com.telmerex.model.SkinInfo;
import com.zenteza.crbtcool.ui.GuideActivity;
import com.zenteza.crbtcool.ui.IMusicMainActivity;
import com.zenteza.crbtcool.ui.LoadingActivity;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.stub.server.ImusicServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * 应用的启动入口（不是测试）：Robolectric 做宿主，起 iMusic 服务器替身，从启动页 LoadingActivity（首次经引导页）跑到主页
 * IMusicMainActivity，打印每个页面上看得到的文字。运行：mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImusicServer server = TestSupport.server(app);
        // 手机上的 SD 卡、媒体库和两首本地歌（开机时系统扫描一遍）
        TestSupport.mediaStore(app);
        // The second argument is passed to TestSupport.song as is, once for each file.
        TestSupport.song("Music/林晓雨/城市晨光/晨光.wav", 25);
        TestSupport.song("Music/陈远山/远山来信/远山.wav", 25);
        // The mount broadcast goes out after both files are written, so a scan it triggers can see
        // them.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));

        // The first launch, which may go through the guide; its main activity is kept for the
        // checks below.
        IMusicMainActivity main = launch(app);
        // 首次 onResume：后台同步（InformationService 0）、升级检查、启动图数据
        TestSupport.runServices(app);
        DefaultDAO db = new DefaultDAO(app);
        // Services queued by the first launch are run just above. Here the test polls until a
        // dialog is up and the Notification, CRBTInfo and SkinInfo tables are filled, with
        // SkinInfo needing more than one row. The latest dialog at this point is printed as the
        // upgrade prompt and then dismissed.
        TestSupport.run("sync", () -> ShadowDialog.getLatestDialog() != null && db.queryToModel(Notification.class, true, null, null, null).size() > 0
                && db.queryToModel(CRBTInfo.class, true, null, null, null).size() > 0 && db.queryToModel(SkinInfo.class, true, null, null, null).size() > 1);
        print("升级提示", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowDialog.getLatestDialog().dismiss();

        ((ViewPager) main.findViewById(R.id.mainPager)).setCurrentItem(0);
        // The main page opens on pager item 1 (see IMusicMainActivityTest), so it is switched to
        // item 0 before waiting for the message tile to read 2条.
        TestSupport.run("tiles", () -> text(main.findViewById(R.id.mainPager)).contains("我的消息 | 2条"));
        print("同步后的我的音乐", main.findViewById(R.id.mainPager));
        // 一屏排不下的磁贴（插件包注册的“在线音乐”、服务器列出的“会员中心”）：按适配器列出全部
        GridView tiles = (GridView) ((ViewPager) main.findViewById(R.id.mainPager)).findViewWithTag("我的音乐");
        // Tiles that don't fit on screen have no child view, so allTiles builds every position
        // from the adapter instead of walking the grid's children.
        TestSupport.run("member tile", () -> allTiles(tiles).contains("会员中心"));
        System.out.println("==== 我的音乐的全部磁贴\n" + allTiles(tiles));

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        print("菜单", shadowOf(app).getLatestPopupWindow().getContentView());

        // The splash path is read fresh each time. Once it is non-null, the second launch prints
        // that path instead of the default picture.
        TestSupport.run("splash picture", () -> new LoadingDataManager(app).getLoadingPicPath() != null);
        System.out.println("==== 再次启动");
        launch(app);
        // Stops the server started at the top of the run.
        server.stop();
    }

    /** 像桌面图标那样打开启动页，走完后打开它启动的主页 */
    private static IMusicMainActivity launch(Application app) throws Exception {
        TestSupport.touchLauncher();
        // setup() takes the splash through create, start and resume; TestSupport.splash then
        // returns the Intent it goes on to start.
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        String pic = new LoadingDataManager(app).getLoadingPicPath();
        System.out.println("==== 启动页  图片: " + (pic == null ? "默认 loading_content_default" : pic));
        Intent next = TestSupport.splash(splash);
        System.out.println("启动页 -> " + next.getComponent().getShortClassName());
        // The started class decides the route: only when the splash targets GuideActivity are the
        // guide pages stepped through. Either way, the Intent in hand is what builds the main
        // page.
        if (next.getComponent().getClassName().equals(GuideActivity.class.getName())) {
            // 首次启动：五页引导，最后一页的开始按钮进主页
            next = TestSupport.guide(next);
            System.out.println("引导页 -> " + next.getComponent().getShortClassName());
        }
        // Building from the Intent hands its extras to IMusicMainActivity as a real start would.
        IMusicMainActivity main = Robolectric.buildActivity(IMusicMainActivity.class, next).setup().get();
        print("主页", main.getWindow().getDecorView());
        return main;
    }

    private static String allTiles(GridView tiles) {
        StringBuilder sb = new StringBuilder();
        // A null convertView makes the adapter build a fresh view for each position, so the output
        // doesn't depend on scrolling.
        for (int i = 0; i < tiles.getCount(); i++) {
            sb.append(text(tiles.getAdapter().getView(i, null, tiles)));
        }
        return sb.toString();
    }

    private static void print(String title, View root) {
        System.out.println("==== " + title + "\n" + text(root));
    }

    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // Invisible and gone subtrees are skipped whole, and an empty TextView adds nothing, so
        // the output is only what a user could read.
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                sb.append(" | ").append(((TextView) v).getText());
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(text(((ViewGroup) v).getChildAt(i)));
            }
            // 还没排版的列表（弹出菜单）：按适配器取各项
            for (int i = 0; v instanceof AdapterView && ((ViewGroup) v).getChildCount() == 0 && i < ((AdapterView<?>) v).getCount(); i++) {
                sb.append(text(((AdapterView<?>) v).getAdapter().getView(i, null, (ViewGroup) v)));
            }
        }
        return sb.toString();
    }
}
