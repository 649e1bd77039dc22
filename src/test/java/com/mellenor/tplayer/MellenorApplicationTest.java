/*
 * Checks the application bootstrap. The app object is the SophixStubApplication wrapper, and its
 * manager is initialized. A message sent from a background thread through MellenorApplication
 * reaches the registered listener on the main looper. The proxy and the HTTP DNS service are
 * available. An uncaught exception on any thread is posted to the backend as a crash report and is
 * also handed to the default handler that was installed before the app started.
 */
package com.mellenor.tplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.os.Message;

import com.taobao.sophix.SophixManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MellenorApplicationTest extends AppTestBase {

    /**
     * The listener is static, so it is cleared after each test to keep later tests from calling
     * into this test's lambda.
     */
    @After
    public void dropListener() {
        MellenorApplication.setOnHandlerListener(null);
    }

    @Test
    public void startsThroughSophixIntoMellenorApplication() throws Exception {
        assertTrue(app instanceof SophixStubApplication);
        assertTrue(SophixManager.getInstance().isInitialized());

        final Message[] got = new Message[1];
        final boolean[] onMain = new boolean[1];
        // The listener copies the message with Message.obtain, so the test still reads what and
        // obj after the original has been recycled following dispatch.
        MellenorApplication.setOnHandlerListener(msg -> {
            onMain[0] = Looper.myLooper() == Looper.getMainLooper();
            got[0] = Message.obtain(msg);
        });
        // Sending from another thread and joining it proves the message is handed over to the main
        // looper, and ensures it is queued before until starts pumping.
        Thread sender = new Thread(() -> MellenorApplication.sendMessage(4242, 0L, "payload"));
        sender.start();
        sender.join();
        until("message 4242", () -> got[0] != null, 2000);
        assertEquals(4242, got[0].what);
        assertEquals("payload", got[0].obj);
        assertTrue(onMain[0]);

        // The proxy rewrites a remote media URL into one served on the loopback address.
        assertTrue(MellenorApplication.getProxy().getProxyUrl("http://cdn.example/demo/v.mp4").startsWith("http://127.0.0.1:"));
        assertNotNull(MellenorApplication.getHttpDnsService());
    }

    @Test
    public void uncaughtExceptionIsReportedToTheCrashServiceThenHandedOn() throws Exception {
        // stands for the platform's handler, in place when the app starts, which ends the process
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A thread-safe list, because the crashing thread writes to it while the test thread reads
        // it.
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in worker");
        });
        // Running the wrapped realApplication's onCreate again, after the recording handler is
        // set, makes the app install its handler on top of that handler and pass crashes on to it.
        try {
            ((Application) ReflectionHelpers.getField(app, "realApplication")).onCreate();
            crashing.start();
            crashing.join();
        } finally {
            // Restores the earlier handler even when onCreate or join throws, so later tests are
            // not left with the recorder.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Exactly one hand-off shows that the app's handler passed the crash on once and did not
        // swallow it.
        assertEquals(1, handedOn.size());
        assertEquals("boom in worker", handedOn.get(0).getMessage());
        // The report is sent asynchronously, so the test polls the backend's crash records for up
        // to 10 seconds.
        until("crash report", () -> crash() != null, 10000);
        JSONObject form = crash();
        assertEquals("touping", form.getString("app"));
        assertEquals(HW, form.getString("DeviceId"));
        assertEquals(Build.BRAND + " - " + Build.MODEL, form.getString("DeviceInfo"));
        assertEquals("4.5.3", form.getString("ClientVersion"));
        assertEquals("DANGBEI", form.getString("ClientChannel"));
        String log = form.getString("CrashLog");
        assertTrue(log, log.startsWith("java.lang.IllegalStateException: boom in worker"));
        // The crashing lambda is defined in this class, so its stack trace frames name
        // MellenorApplicationTest.
        assertTrue(log, log.contains("MellenorApplicationTest"));
    }

    /**
     * Returns the first crash record whose CrashLog mentions the thrown message; any failure
     * reading the records means not yet, which lets until keep polling.
     */
    private static JSONObject crash() {
        try {
            JSONArray crashes = Backend.records().getJSONArray("crashes");
            for (int i = 0; i < crashes.length(); i++) {
                if (crashes.getJSONObject(i).optString("CrashLog").contains("boom in worker")) {
                    return crashes.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            // not yet
        }
        return null;
    }
}
