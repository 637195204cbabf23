package com.zenteza.crbtcool.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmerex.imusic.service.ShortcutService;
import com.telmerex.net.NetConfig;
import com.zenteza.crbtcool.service.InformationService;
import com.zenteza.stub.server.ImusicServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** 启动、主页、菜单、换肤、升级测试共用：服务器替身，像系统那样打开页面、跑服务，按真实节奏等待 */
public final class MainRun {

    private MainRun() {
    }

    /** 启动服务器替身，像 LoadingActivity 那样把 httpUrl 交给 NetConfig（首个命令时登录） */
    public static ImusicServer server(Application app) throws Exception {
        // Robolectric 每个测试换一个 Application，进程级单例却还留着上一个测试的
        Field shortcuts = ShortcutService.class.getDeclaredField("mInstance");
        shortcuts.setAccessible(true);
        shortcuts.set(null, null);
        ImusicServer server = new ImusicServer();
        server.start();
        app.getSharedPreferences("imusic_netConfig", 0).edit().putString("httpUrl", server.getHttpUrl()).commit();
        NetConfig.init(app);
        NetConfig.setConfig("isAuthenticated", false, false);
        return server;
    }

    /** 主线程的模拟时钟与后台线程（进度条、联网）按同样的节奏走，直到条件成立（至多 20 秒） */
    public static void run(String what, Callable<Boolean> until) throws Exception {
        boolean done = until.call();
        for (int i = 0; !done && i < 500; i++, done = until.call()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(40);
        }
        assertTrue(what, done);
    }

    /** 走完启动页，返回它启动的页面 */
    public static Intent splash(LoadingActivity splash) throws Exception {
        Intent[] next = new Intent[1];
        run("splash finished", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    /** 像用户点了桌面图标：窗口处于触摸模式，没有哪个控件拿着键盘焦点（否则 MENU 键先被获焦的标签栏吃掉） */
    public static void touchLauncher() {
        ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode", ClassParameter.from(boolean.class, true));
    }

    /** 从启动页进主页 */
    public static IMusicMainActivity main() throws Exception {
        touchLauncher();
        return Robolectric.buildActivity(IMusicMainActivity.class, splash(Robolectric.setupActivity(LoadingActivity.class)))
                .setup().get();
    }

    /** 打开 from 刚启动的页面 */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** 系统替应用跑已启动的 InformationService */
    public static void runServices(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (InformationService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(InformationService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** 视图树里第一个看得到的、显示 text 的 TextView */
    public static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** 点最后弹出的对话框里文字为 text 的按钮 */
    public static void click(String text) {
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("button " + text, button);
        button.performClick();
    }
}
