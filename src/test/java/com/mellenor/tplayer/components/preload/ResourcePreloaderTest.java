/*
 * Runs ResourcePreloader over three programs parsed from JSON and checks the messages it sends
 * through the app's handler listener: 1501 for demo/a.png and demo/v.mp4, 1502 for
 * test/missing.png, and 1503 as the fourth and last message. Afterwards the preloader must no
 * longer be busy, and the video url, which is not cached beforehand, must be in the app's proxy
 * cache.
 */
package com.mellenor.tplayer.components.preload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mellenor.tplayer.AppTestBase;
import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.components.Constants;
import com.mellenor.tplayer.components.model.Program;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResourcePreloaderTest extends AppTestBase {
    private static final String VIDEO = "http://cdn.media.example/demo/v.mp4";
    /**
     * Screen sizes are static fields, so their starting values are kept here and put back in
     * restore, so the 1920×1080 set in the test does not carry into later tests.
     */
    private final int width = Constants.SCREEN_WIDTH;
    private final int height = Constants.SCREEN_HEIGHT;

    @After
    public void restore() {
        MellenorApplication.setOnHandlerListener(null);
        Constants.SCREEN_WIDTH = width;
        Constants.SCREEN_HEIGHT = height;
    }

    @Test
    public void preloadsEachProgramThenReportsTheEndAndCachesTheVideo() throws Exception {
        // set by BaseActivity on a device
        Constants.SCREEN_WIDTH = 1920;
        Constants.SCREEN_HEIGHT = 1080;
        List<Program> list = Program.converJson2Program(new JSONArray("[{\"type\":2,\"url\":\"demo/a.png\"},"
                + "{\"type\":1,\"url\":\"demo/v.mp4\"},{\"type\":2,\"url\":\"test/missing.png\"}]"));
        assertFalse(MellenorApplication.getProxy().isCached(VIDEO));
        final List<String> got = new ArrayList<>();
        MellenorApplication.setOnHandlerListener(msg -> got.add(msg.what
                + (msg.obj instanceof Program ? " " + ((Program) msg.obj).getUrl() : "")));

        ResourcePreloader preloader = new ResourcePreloader(app, list);
        preloader.start();
        until("1503", () -> got.contains("1503"), 20000);
        // Running whatever is still queued on the main looper after 1503 shows up lets any late
        // message arrive, so the size check of four also catches extra messages.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(got.toString(), 4, got.size());
        assertEquals(got.toString(), "1503", got.get(3));
        assertTrue(got.containsAll(Arrays.asList("1501 demo/a.png", "1501 demo/v.mp4", "1502 test/missing.png")));
        assertFalse(preloader.isBusy());
        assertTrue(MellenorApplication.getProxy().isCached(VIDEO));
    }
}
