package com.telmerex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telmerex.imusic.net.handler.CacheHandler;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetCatalog;
import com.telmerex.net.imusic.element.Catalog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * NetworkManager.connector → GwHttpConnector → 本机 HTTP 服务 → handler；离线时 CacheHandler 从缓存回放。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkManagerTest {

    private static final String CATALOG_REPLY = "{\"resCode\":0,\"resInfo\":\"成功\",\"sid\":77,\"sessionId\":\"s-1\","
            + "\"totalPage\":1,\"pageNum\":0,\"resList\":[{\"resType\":32,\"resId\":5,\"resName\":\"新歌榜\"}]}";

    private Context context;
    private HttpServer server;
    private final List<String> queries = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/imusic", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] body = CATALOG_REPLY.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
        pointAt("http://127.0.0.1:" + server.getAddress().getPort() + "/imusic");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** 让应用连到给定地址：与运行时相同，写 SharedPreferences imusic_netConfig 的 httpUrl 后 NetConfig.init */
    private void pointAt(String httpUrl) {
        context.getSharedPreferences("imusic_netConfig", 0).edit().putString("httpUrl", httpUrl).commit();
        NetConfig.init(context);
        NetConfig.setConfig("isAuthenticated", true, false);
    }

    private static void waitFor(boolean[] done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("handler was not called", done[0]);
    }

    private static CmdGetCatalog catalogCmd() {
        CmdGetCatalog cmd = new CmdGetCatalog();
        cmd.request.resId = 5L;
        cmd.request.resType = 32;
        return cmd;
    }

    @Test
    public void commandReplyIsParsedIntoItsResponse() throws Exception {
        final CmdGetCatalog cmd = catalogCmd();
        final boolean[] done = {false};
        NetworkManager.getInstance().connector(context, cmd, new QuietHandler(context) {
            @Override
            protected void networkEnd(Object resp) {
                done[0] = resp == cmd;
            }
        });
        waitFor(done);

        String query = queries.get(0);
        assertTrue(query, query.contains("method=get_catalog") && query.contains("resId=5"));
        assertTrue(query, query.contains("sessionId=") && query.contains("networkType="));
        Catalog catalog = (Catalog) cmd.response.resList.get(0);
        assertEquals("新歌榜", catalog.resName);
        assertEquals(77, NetConfig.getIntConfig("sid", 0));
        assertEquals("s-1", NetConfig.getStringConfig("sessionId", null));
    }

    @Test
    public void serverDownGivesTheHandlerItsErrorMessage() throws Exception {
        server.stop(0);
        // 未认证：先发的 user_authorize 失败，错误经 UserAuthorHandler 转给原 handler
        NetConfig.setConfig("isAuthenticated", false, false);
        final String[] error = new String[2];
        final boolean[] done = {false};
        NetworkManager.getInstance().connector(context, catalogCmd(), new QuietHandler(context) {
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

        assertEquals("-1", error[0]);
        assertEquals("服务器连接异常", error[1]);
    }

    @Test
    public void cachedReplyIsReplayedWhenOffline() throws Exception {
        final boolean[] done = {false};
        NetworkManager.getInstance().connector(context, catalogCmd(), new CacheHandler(context) {
            @Override
            protected void networkEnd(Object resp) {
                super.networkEnd(resp);
                done[0] = true;
            }
        });
        waitFor(done);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        final CmdGetCatalog offline = catalogCmd();
        final boolean[] replayed = {false};
        NetworkManager.getInstance().connector(context, offline, new CacheHandler(context) {
            @Override
            protected void networkEnd(Object resp) {
                super.networkEnd(resp);
                replayed[0] = resp == offline;
            }
        });
        waitFor(replayed);

        assertEquals(1, queries.size());
        assertNotNull(offline.response.resList);
        assertEquals("新歌榜", offline.response.resList.get(0).resName);
    }
}
