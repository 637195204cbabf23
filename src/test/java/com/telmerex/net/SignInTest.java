package com.telmerex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telmerex.module.db.dao.RegDao;
import com.telmerex.module.db.entity.RegEntity;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetCatalog;
import com.zenteza.crbtcool.ui.ImusicApplication;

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
 * 未认证时 NetworkManager.connector 先由 UserAuthorizeService 发 user_authorize，应答写入 NetConfig、
 * ImusicApplication 与注册表，再发原命令。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImusicApplication.class)
public class SignInTest {

    private static final String AUTHORIZE_REPLY = "{\"resCode\":0,\"resInfo\":\"成功\",\"sid\":12,\"sessionId\":\"sess-9\","
            + "\"config\":{\"shareText\":\"来听歌\"},\"actionList\":[],"
            + "\"topCatalogs\":[{\"resType\":32,\"resId\":70,\"resName\":\"排行\"}],\"pluginList\":[]}";
    private static final String CATALOG_REPLY = "{\"resCode\":0,\"resInfo\":\"成功\",\"totalPage\":1,\"resList\":[]}";

    private ImusicApplication app;
    private HttpServer server;
    private final List<String> queries = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = (ImusicApplication) RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/imusic", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            boolean authorize = query.contains("method=user_authorize");
            queries.add(query);
            byte[] body = (authorize ? AUTHORIZE_REPLY : CATALOG_REPLY).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
        app.getSharedPreferences("imusic_netConfig", 0).edit()
                .putString("httpUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/imusic").commit();
        NetConfig.init(app);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void userAuthorizeReplyLandsInNetConfigAndApplication() throws Exception {
        RegEntity stale = new RegEntity();
        stale.path = "system/runtime/plugin/internal";
        stale.key = "plugin.removed.on.server";
        new RegDao(app).save(stale);

        final CmdGetCatalog cmd = new CmdGetCatalog();
        final boolean[] done = {false};
        NetworkManager.getInstance().connector(app, cmd, new QuietHandler(app) {
            @Override
            protected void networkEnd(Object resp) {
                done[0] = resp == cmd;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(done[0]);
        assertEquals(2, queries.size());
        assertTrue(queries.get(0).contains("method=user_authorize"));
        // 原命令在认证前创建，发出时带上认证应答给的会话
        assertTrue(queries.get(1), queries.get(1).contains("sid=12") && queries.get(1).contains("sessionId=sess-9"));
        assertTrue(NetConfig.getBooleanConfig("isAuthenticated", false));
        assertEquals("来听歌", NetConfig.getStringConfig("shareText", null));
        assertEquals("排行", app.topCatalogs.get(0).resName);
        assertTrue(new RegDao(app).queryRegs("system/runtime/plugin/internal").isEmpty());
    }
}
