/*
 * Exercises HttpUtil against the test backend. post sends a hwCode form and hands its callback a
 * JSONObject when the body parses (bom.json included) and the raw text otherwise, as for the PNG.
 * loadImage delivers the bytes as a handler message with the given what. downloadFile hands over
 * the ResponseBody, and openStreamAsync reports true or false after writing to a file. Every
 * callback feeds one queue that reply() drains.
 */
package com.mellenor.tplayer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mellenor.tplayer.AppTestBase;
import com.mellenor.tplayer.Backend;
import com.mellenor.tplayer.MellenorApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

public class HttpUtilTest extends AppTestBase {
    private static final String PNG = "http://cdn.example/demo/a.png";
    /**
     * Success and failure callbacks both add here, so reply() returns whichever came first, an
     * exception included, and the casts in the tests then fail on the wrong kind.
     */
    private final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();

    @After
    public void dropListener() {
        MellenorApplication.setOnHandlerListener(null);
    }

    @Test
    public void postParsesJsonThroughHttpDnsElseHandsOverTheText() throws Exception {
        // Waits until HttpDNS has an IP for the host, so the post below can be resolved through
        // it; the OkHttpDns log line checked afterwards confirms that it was.
        until("pre-resolved host", () -> MellenorApplication.getHttpDnsService().getIpByHostAsync("www.player.example") != null, 5000);
        post("https://www.player.example/mapi/touping/getScreenInfo");
        assertEquals(1, ((JSONObject) reply()).getInt("code"));
        assertTrue(ShadowLog.getLogsForTag("LogUtil").stream().anyMatch(l -> l.msg.startsWith("[OkHttpDns] inetAddresses:")));
        JSONObject last = Backend.lastRequest("/mapi/touping/getScreenInfo");
        assertEquals("www.player.example", last.getString("host"));
        assertEquals(HW, last.getJSONObject("form").getString("hwCode"));

        post("http://cdn.example/test/bom.json");
        assertEquals("bom", ((JSONObject) reply()).getString("params"));
        post(PNG);
        assertTrue(((String) reply()).contains("PNG"));
    }

    @Test
    public void loadsImageBytesBodiesAndStreamsToFiles() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("stubs/backend/files/demo/a.png"));
        final byte[][] posted = new byte[1][];
        // Only messages whose what is 4711, the id passed to loadImage below, are kept; any other
        // message sets posted back to null.
        MellenorApplication.setOnHandlerListener(msg -> posted[0] = msg.what == 4711 ? (byte[]) msg.obj : null);
        HttpUtil.loadImage(PNG, 4711, (call, e) -> replies.add(e));
        until("image message", () -> posted[0] != null, 10000);
        assertArrayEquals(png, posted[0]);

        HttpUtil.downloadFile(PNG, (call, body) -> {
            try {
                replies.add(((ResponseBody) body).bytes());
            } catch (IOException e) {
                replies.add(e);
            }
        }, (call, e) -> replies.add(e));
        assertArrayEquals(png, (byte[]) reply());

        File file = new File(app.getCacheDir(), "a.png");
        HttpUtil.openStreamAsync(PNG, (call, ok) -> replies.add(ok), file);
        assertEquals(true, reply());
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));
        // A target inside a folder that does not exist, and then a local port-9 URL with a null
        // file, must each make openStreamAsync report false rather than throw.
        HttpUtil.openStreamAsync(PNG, (call, ok) -> replies.add(ok), new File(app.getCacheDir(), "none/a.png"));
        assertEquals(false, reply());
        HttpUtil.openStreamAsync("http://127.0.0.1:9/none", (call, ok) -> replies.add(ok), null);
        assertEquals(false, reply());
    }

    private void post(String url) {
        HttpUtil.post(url, Collections.singletonMap("hwCode", HW), (call, obj) -> replies.add(obj), (call, e) -> replies.add(e));
    }

    private Object reply() throws InterruptedException {
        // poll gives up after 15 seconds and returns null, which assertNotNull turns into a "no
        // reply" failure instead of a hang.
        Object reply = replies.poll(15, TimeUnit.SECONDS);
        assertNotNull("no reply", reply);
        return reply;
    }
}
