package com.mellenor.tplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against the stand-in backend, as one screen with id HW. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String HW = "screen-1";
    protected Application app;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUpScreen() throws Exception {
        Backend.start();
        Backend.reset();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, HW);
    }

    /**
     * Ends the activities a test started, so their sockets and timers stop, then waits out what
     * they left running: preload threads, HTTP calls, video readers and Glide's loads. What those
     * post to the main looper is dropped with it when the test ends, so none reaches the next test.
     */
    @After
    public void closeActivities() throws InterruptedException {
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already past that state
            }
        }
        // a callback may start the next call on another thread: quiet means quiet for 100 ms
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 5) {
            List<String> busy = busyThreads();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still running after the test: " + busy);
            }
            quiet = busy.isEmpty() ? quiet + 1 : 0;
            Thread.sleep(20);
        }
        // interrupts Glide's loads and waits for its threads; the next load starts a new Glide
        Glide.tearDown();
    }

    /** The app's preload threads, OkHttp calls in flight and video readers. */
    private static List<String> busyThreads() {
        List<String> busy = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String name = t.getName();
            if (t.getClass().getSimpleName().equals("ResourceLoadThread")
                    || name.startsWith("OkHttp http") || name.endsWith("-reader")) {
                busy.add(name);
            }
        }
        return busy;
    }

    /** Pumps the main looper, its clock following real time, until cond holds. */
    protected static void until(String what, BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the app asked to start next, checked against the expected class. */
    protected Intent nextStarted(Class<? extends Activity> expected, long timeoutMs) {
        final Intent[] next = new Intent[1];
        until("start of " + expected.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, timeoutMs);
        assertNotNull(next[0].getComponent());
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The controller of an activity this test started, to take it through its lifecycle. */
    protected ActivityController<?> controller(Activity a) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == a) {
                return c;
            }
        }
        throw new AssertionError("not started by this test: " + a);
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        controllers.add(c);
        return c.setup().get();
    }
}
