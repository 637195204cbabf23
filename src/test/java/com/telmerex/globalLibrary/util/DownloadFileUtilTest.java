/*
 * Robolectric tests for DownloadFileUtil.download against a local HTTP server that serves a
 * 100000-byte body in which byte i is (byte) i. The server honours a Range header by sending the
 * rest with status 206, and it records the header. Results arrive as Messages on a HandlerThread
 * and are copied into a blocking queue. awaitResult skips progress messages (what 0) and returns
 * the first other one: 1 on success, 2 on failure.
 */
package com.telmerex.globalLibrary.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadFileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A patterned body makes a wrong resume offset show up in assertArrayEquals.
     */
    private final byte[] body = new byte[100000];
    /**
     * volatile because it is written on the server's handler thread and read on the test thread.
     */
    private volatile String rangeHeader;
    private HttpServer server;
    private HandlerThread thread;
    private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                rangeHeader = exchange.getRequestHeaders().getFirst("Range");
                // Strips every non-digit, so "bytes=40000-" gives 40000; no header gives 0.
                int from = rangeHeader == null ? 0 : Integer.parseInt(rangeHeader.replaceAll("\\D", ""));
                // For 40000 the reply is 206 with 60000 bytes; an unranged request gets 200 and
                // all 100000.
                exchange.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
                OutputStream os = exchange.getResponseBody();
                os.write(body, from, body.length - from);
                os.close();
            }
        });
        server.start();
        thread = new HandlerThread("test_download");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The Looper recycles msg once handleMessage returns, so a copy is queued for the
                // test thread.
                Message copy = Message.obtain(msg);
                messages.add(copy);
            }
        };
    }

    @After
    public void tearDown() {
        server.stop(0);
        thread.quit();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** 等到第一个非进度消息 */
    private Message awaitResult() throws InterruptedException {
        while (true) {
            // If nothing arrives within 10 seconds, null is returned and the test's assertions
            // fail on it.
            Message msg = messages.poll(10, TimeUnit.SECONDS);
            if (msg == null || msg.what != 0) {
                return msg;
            }
        }
    }

    @Test
    public void downloadWritesTheFileAndReportsSuccessWithUrlAndPath() throws Exception {
        // cache/ does not exist yet, so download has to create the parent directory.
        String path = new File(tmp.getRoot(), "cache/a.jpg").getPath();

        String flag = DownloadFileUtil.download(RuntimeEnvironment.getApplication(), url("/song.mp3"), path, handler);

        Message msg = awaitResult();
        assertEquals(1, msg.what);
        // On completion arg1 and arg2 both equal the full length.
        assertEquals(body.length, msg.arg1);
        assertEquals(body.length, msg.arg2);
        assertEquals(url("/song.mp3"), msg.getData().getString("url"));
        assertEquals(path, msg.getData().getString("savepath"));
        assertEquals(flag, msg.getData().getString("flag"));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void rangedDownloadResumesAfterTheBytesAlreadySaved() throws Exception {
        File file = tmp.newFile("song.dat");
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(body, 0, 40000);
        fos.close();

        // Starts at offset 40000 of a 100000-byte total. The file already holds the first 40000
        // bytes, so the finished file must equal the whole body.
        DownloadFileUtil.download(RuntimeEnvironment.getApplication(), url("/song.mp3"), file.getPath(), 40000L, body.length, handler);

        Message msg = awaitResult();
        assertEquals(1, msg.what);
        // Confirms the resume offset reached the server as an open-ended range.
        assertEquals("bytes=40000-", rangeHeader);
        assertEquals(body.length, msg.arg1);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void httpErrorIsReportedAsFailure() throws Exception {
        String path = new File(tmp.getRoot(), "missing.mp3").getPath();

        // No context matches this path, so the server answers 404 and download reports what 2.
        DownloadFileUtil.download(RuntimeEnvironment.getApplication(), url("/missing.mp3"), path, handler);

        Message msg = awaitResult();
        assertEquals(2, msg.what);
        // Failure messages still carry savepath.
        assertTrue(msg.getData().getString("savepath").endsWith("missing.mp3"));
    }
}
