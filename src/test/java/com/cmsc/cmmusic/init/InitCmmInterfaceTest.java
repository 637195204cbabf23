/*
 * Robolectric test of InitCmmInterface.initCmmEnv against a local HTTP server on a free port. The
 * server's address reaches the SDK through the cmmInitUrl preference, which NetConfig.init reads.
 * The server records each request's Authorization header and answers result 1 to the first request
 * and 0 after that, so a successful run needs a second poll. setUp makes SUB_ID the active default
 * data subscription, and each test sets its IMSI with insertSim before calling initCmmEnv.
 */
package com.cmsc.cmmusic.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.telmerex.net.NetConfig;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * CMM SDK 初始化（InitCmmInterface → InitCmm2）：本机的初始化服务替身先答“未登记”，SDK 发注册短信后轮询到“0”。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InitCmmInterfaceTest {

    /**
     * Shared by the subscription built in setUp and the TelephonyManager and SmsManager lookups in
     * the tests.
     */
    private static final int SUB_ID = 3;

    private Context context;
    private HttpServer server;
    /**
     * Filled on the server thread. Its size picks the reply, and it also counts how many checks
     * the SDK made.
     */
    private final List<String> authorizations = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port; getAddress().getPort() reads it back for the
        // preference.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wapServer/checksmsinitreturn", exchange -> {
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // The first request gets 1 and every later one gets 0.
            String result = authorizations.size() == 1 ? "1" : "0";
            byte[] body = ("<?xml version='1.0' encoding='UTF-8'?><response><result>" + result
                    + "</result><resultDesc>ok</resultDesc></response>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
        // 与运行时相同：初始化服务地址是 NetConfig 的 cmmInitUrl 配置
        context.getSharedPreferences("imusic_netConfig", 0).edit()
                .putString("cmmInitUrl", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        // Runs after the preference is committed, so NetConfig picks up the local URL.
        NetConfig.init(context);

        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(SUB_ID).setSimSlotIndex(0).buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(SUB_ID);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void insertSim(String imsi) {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSubscriberId(imsi);
        // Binds the same shadowed manager to SUB_ID, so per-subscription lookups see the IMSI just
        // set.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SUB_ID, tm);
    }

    @Test
    public void chinaMobileSimRegistersBySms() {
        insertSim("460001234567890");

        Map<String, String> result = InitCmmInterface.initCmmEnv(context);

        assertEquals("0", result.get("code"));
        // One check before the SMS and one poll after it.
        assertEquals(2, authorizations.size());
        assertTrue(authorizations.get(0).contains("IMSI=\"460001234567890\""));
        // The SMS goes out on the subscription's own SmsManager, and its text carries the IMSI.
        assertEquals("1065800000", shadowOf(SmsManager.getSmsManagerForSubscriptionId(SUB_ID)).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("CMO_S=460001234567890", shadowOf(SmsManager.getSmsManagerForSubscriptionId(SUB_ID)).getLastSentTextMessageParams().getText());
    }

    @Test
    public void simWithoutSubscriberIdIsNotRegistered() {
        insertSim(null);

        Map<String, String> result = InitCmmInterface.initCmmEnv(context);

        // With no subscriber ID, the result is code 4 and the server is never contacted.
        assertEquals("4", result.get("code"));
        assertTrue(authorizations.isEmpty());
    }

    @Test
    public void otherOperatorSimIsNotRegistered() {
        insertSim("460011234567890");

        Map<String, String> result = InitCmmInterface.initCmmEnv(context);

        // This IMSI differs in its fifth digit and gives code 3, with no request and no SMS.
        assertEquals("3", result.get("code"));
        assertTrue(authorizations.isEmpty());
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(SUB_ID)).getLastSentTextMessageParams());
    }
}
