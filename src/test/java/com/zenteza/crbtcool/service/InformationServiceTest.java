/*
 * Calls InformationService's onHandleIntent directly for two request types, against local HTTP
 * servers. For the SDK-init type, a com.sun HttpServer on a free loopback port answers both the
 * init check and the /imusic API. Every request it receives is recorded in order in requests, and
 * the tests check that the SIM's IMSI decides whether anything is sent. For TYPE_ALL, the
 * ImusicServer from TestSupport and a fake media store feed the service, and the filled local
 * tables are checked. setUp points NetConfig at the loopback server through the imusic_netConfig
 * preferences and resets two static flags of ImusicApplication.
 */
package com.zenteza.crbtcool.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.model.CRBTInfo;
import com.telmerex.model.MusicInfo;
import com.telmerex.model.Notification;
import com.telmerex.model.SkinInfo;
import com.telmerex.net.NetConfig;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.stub.server.ImusicServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * type 7：中国移动卡有网时跑 CMM SDK 初始化（本机的初始化服务替身答“已登记”），再把结果码用 push_user_authorize 报给 iMusic 服务器。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InformationServiceTest {

    private Context context;
    private HttpServer server;
    /**
     * Holds one entry per request in arrival order: the init check as a fixed label, and each
     * /imusic call as its raw query string.
     */
    private final List<String> requests = new ArrayList<String>();

    private void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // The length is the byte count of the UTF-8 body, not the char count. For example, 成功 is 2
        // chars but 6 bytes.
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port; the real port is read back after start to build the
        // URLs below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wapServer/checksmsinitreturn", exchange -> {
            requests.add("checksmsinitreturn");
            reply(exchange, "<response><result>0</result><resultDesc>ok</resultDesc></response>");
        });
        server.createContext("/imusic", exchange -> {
            requests.add(exchange.getRequestURI().getRawQuery());
            reply(exchange, "{\"resCode\":0,\"resInfo\":\"成功\"}");
        });
        server.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        // commit() writes synchronously, so the URLs are stored before NetConfig.init runs on the
        // next line.
        context.getSharedPreferences("imusic_netConfig", 0).edit().putString("httpUrl", local + "/imusic")
                .putString("cmmInitUrl", local).commit();
        NetConfig.init(context);
        NetConfig.setConfig("isAuthenticated", true, false);
        // Both flags are static and survive across tests. Resetting them makes each test start
        // unregistered and uninitialised, which otherSimDoesNothing depends on for its initOnce
        // check.
        ImusicApplication.initOnce = false;
        ImusicApplication.isRegistedNetwork = false;

        // One active subscription, id 1 in slot 0, also made the default data subscription.
        // runType7 maps id 1 to the same TelephonyManager, so the IMSI it sets is the one read for
        // that subscription.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void runType7(String imsi) {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSubscriberId(imsi);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        Intent intent = new Intent(context, InformationService.class).putExtra("type", InformationService.INIT_CM_SDK_API);
        // create() gives the service its context before onHandleIntent is called on the test
        // thread, rather than through startService.
        Robolectric.buildIntentService(InformationService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void chinaMobileSimReportsInitCode() throws Exception {
        runType7("460071234567890");

        // Polls for up to 10 s, idling the main looper each round so posted work can run, until
        // isRegistedNetwork turns true.
        long end = System.currentTimeMillis() + 10000;
        while (!ImusicApplication.isRegistedNetwork && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ImusicApplication.isRegistedNetwork);
        // The init check must come first and the report second, and the report must carry
        // authorizeResult=0 to match the result 0 the init endpoint returned.
        assertEquals("checksmsinitreturn", requests.get(0));
        assertTrue(requests.get(1), requests.get(1).contains("method=push_user_authorize") && requests.get(1).contains("authorizeResult=0"));
    }

    @Test
    public void typeAllFillsLocalTablesFromMediaStoreAndServer() throws Exception {
        ImusicServer imusic = TestSupport.server((Application) context);
        TestSupport.mediaStore(context);
        TestSupport.song("Music/林晓雨/城市晨光/晨光.wav", 25);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        Intent intent = new Intent(context, InformationService.class).putExtra("type", InformationService.TYPE_ALL);

        // TYPE_ALL is run synchronously here. The counts awaited next (2 notifications, 3 skins, 1
        // CRBT) are what this setup is expected to produce.
        Robolectric.buildIntentService(InformationService.class, intent).create().get().onHandleIntent(intent);

        DefaultDAO dao = new DefaultDAO(context);
        TestSupport.run("synced", () -> dao.queryToModel(Notification.class, true, null, null, null).size() == 2
                && dao.queryToModel(SkinInfo.class, true, null, null, null).size() == 3
                && dao.queryToModel(CRBTInfo.class, true, null, null, null).size() == 1);
        // The server is stopped only after the wait succeeds; the single MusicInfo row checked
        // next must be the one song placed on storage.
        imusic.stop();
        assertEquals("晨光", dao.queryToModel(MusicInfo.class, true, null, null, null).get(0).musicName);
        assertEquals("雨巷(彩铃版)", dao.queryToModel(CRBTInfo.class, true, null, null, null).get(0).name);
    }

    @Test
    public void otherSimDoesNothing() {
        runType7("460031234567890");

        // With this IMSI neither endpoint is called, and initOnce stays at the false set in setUp.
        assertTrue(requests.isEmpty());
        assertFalse(ImusicApplication.initOnce);
    }
}
