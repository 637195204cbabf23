/*
 * Each test starts the stub server and marks the session authenticated, so commands go straight
 * out. It then sends a catalog command and blocks in waitFor until the handler callback sets a
 * shared flag. The cases are a parsed reply, a stopped server with an unauthenticated session, and
 * a cached reply replayed after the server is stopped and no active network is reported. waitFor
 * is package-visible and is reused by SignInTest.
 */
package com.telmerex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.telmerex.imusic.net.handler.CacheHandler;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetCatalog;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.stub.server.ImusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * NetworkManager.connector → GwHttpConnector → iMusic 服务器替身 → handler；离线时 CacheHandler 从缓存回放。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkManagerTest {

    private Context context;
    private ImusicServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // 与运行时相同：SharedPreferences imusic_netConfig 的 httpUrl 覆盖 assets/netConfig.properties
        server = TestSupport.startServer(context);
        // Marking the session authenticated skips the user_authorize request that connector would
        // otherwise send first.
        NetConfig.setConfig("isAuthenticated", true, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 10 seconds. Each pass runs pending main-looper tasks, where handler
     * callbacks are delivered, then sleeps 10 ms so background network work can progress. The flag
     * is a one-element array because anonymous handlers can only capture effectively final locals.
     */
    static void waitFor(boolean[] done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("handler was not called", done[0]);
    }

    /** 新歌速递目录 */
    private static CmdGetCatalog newSongs() {
        CmdGetCatalog cmd = new CmdGetCatalog();
        // This resId and resType pair selects the catalog for which the stub server returns four
        // entries, the first named "晨光".
        cmd.request.resId = 11L;
        cmd.request.resType = 32;
        return cmd;
    }

    @Test
    public void commandReplyIsParsedIntoItsResponse() throws Exception {
        final CmdGetCatalog cmd = newSongs();
        final boolean[] done = {false};
        NetworkManager.getInstance().connector(context, cmd, new QuietHandler(context) {
            @Override
            protected void networkEnd(Object resp) {
                // The flag is set only when the handler receives the same command object that was
                // sent, which shows the reply was parsed into that object.
                done[0] = resp == cmd;
            }
        });
        waitFor(done);

        assertEquals(4, cmd.response.resList.size());
        assertEquals("晨光", cmd.response.resList.get(0).resName);
    }

    @Test
    public void serverDownGivesTheHandlerItsErrorMessage() throws Exception {
        // The server is stopped before connector runs, so the authorize request and the command
        // cannot reach it.
        server.stop();
        // 未认证：先发的 user_authorize 失败，错误经 UserAuthorHandler 转给原 handler
        NetConfig.setConfig("isAuthenticated", false, false);
        final String[] error = new String[2];
        final boolean[] done = {false};
        NetworkManager.getInstance().connector(context, newSongs(), new QuietHandler(context) {
            @Override
            protected void networkEnd(Object resp) {
            }

            @Override
            protected void networkError(Object cmd, String errCode, String msg) {
                error[0] = errCode;
                error[1] = msg;
                done[0] = true;
            }
        });
        waitFor(done);

        // The stub failure surfaces as error code "-1" with the server-connection error text, not
        // as a call to networkEnd.
        assertEquals("-1", error[0]);
        assertEquals("服务器连接异常", error[1]);
    }

    @Test
    public void cachedReplyIsReplayedWhenOffline() throws Exception {
        final boolean[] done = {false};
        NetworkManager.getInstance().connector(context, newSongs(), new CacheHandler(context) {
            @Override
            protected void networkEnd(Object resp) {
                super.networkEnd(resp);
                done[0] = true;
            }
        });
        // The first request goes online so CacheHandler can store the reply for later.
        waitFor(done);

        server.stop();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device read as offline. With the server already stopped,
        // a reply can only come from the cache.
        shadowOf(cm).setActiveNetworkInfo(null);
        final CmdGetCatalog offline = newSongs();
        final boolean[] replayed = {false};
        NetworkManager.getInstance().connector(context, offline, new CacheHandler(context) {
            @Override
            protected void networkEnd(Object resp) {
                super.networkEnd(resp);
                replayed[0] = resp == offline;
            }
        });
        waitFor(replayed);

        assertEquals(4, offline.response.resList.size());
        assertEquals("晨光", offline.response.resList.get(0).resName);
    }
}
