/*
 * Starts the stub server with no authenticated session and sends get_update, which the stub only
 * answers after sign-in. The handler firing with that command therefore shows that authorization
 * ran first. Before sending, the test saves a registry row that the sign-in reply is expected to
 * remove. Afterwards it checks NetConfig, the application's top catalogs and the registry.
 */
package com.telmerex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmerex.module.db.dao.RegDao;
import com.telmerex.module.db.entity.RegEntity;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetUpdate;
import com.zenteza.crbtcool.ui.ImusicApplication;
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
 * 未认证时 NetworkManager.connector 先由 UserAuthorizeService 发 user_authorize，应答写入 NetConfig、
 * ImusicApplication 与注册表，再带上新会话发原命令。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImusicApplication.class)
public class SignInTest {

    private ImusicApplication app;
    private ImusicServer server;

    @Before
    public void setUp() throws Exception {
        app = (ImusicApplication) RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void userAuthorizeReplyLandsInNetConfigAndApplication() throws Exception {
        RegEntity stale = new RegEntity();
        stale.path = "system/runtime/plugin/internal";
        stale.key = "plugin.removed.on.server";
        // This stale row sits under the plugin path; the last assertion expects sign-in to have
        // cleared every row under that path.
        new RegDao(app).save(stale);

        // get_update 只回答已登录的会话
        final CmdGetUpdate cmd = new CmdGetUpdate();
        final boolean[] done = {false};
        NetworkManager.getInstance().connector(app, cmd, new QuietHandler(app) {
            @Override
            protected void networkEnd(Object resp) {
                done[0] = resp == cmd;
            }
        });
        // Reuses the polling wait from NetworkManagerTest.
        NetworkManagerTest.waitFor(done);

        assertTrue(NetConfig.getBooleanConfig("isAuthenticated", false));
        assertEquals(1, NetConfig.getIntConfig("sid", 0));
        // The info URL is the server's base URL with /imusic replaced by /info.
        assertEquals(server.getHttpUrl().replace("/imusic", "/info"), NetConfig.getStringConfig("infoUrl", null));
        assertEquals("在线", app.topCatalogs.get(0).resName);
        assertTrue(new RegDao(app).queryRegs("system/runtime/plugin/internal").isEmpty());
    }
}
