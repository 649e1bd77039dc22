/*
 * Checks three things about WebActivity. First, it loads the url extra into the WebView held by
 * its webContainer fragment. Second, a delay extra makes the app's handler listener see message
 * 1601 once that delay has passed on the main looper, and with no delay no such message comes even
 * after 30 seconds. Third, the back key starts LaunchActivity and leaves the web screen finishing.
 */
package com.mellenor.tplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.mellenor.tplayer.AppTestBase;
import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.R;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;

public class WebActivityTest extends AppTestBase {
    private static final String URL = "http://cdn.example/demo/a.png";
    private int nexts;

    @After
    public void dropListener() {
        MellenorApplication.setOnHandlerListener(null);
    }

    private WebActivity open(Intent intent) {
        WebActivity web = start(WebActivity.class, intent.putExtra("url", URL));
        WebView view = (WebView) web.getSupportFragmentManager().findFragmentById(R.id.webContainer).getView();
        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
        return web;
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void urlAndDelayReachTheWebPageAndBackReturnsToLaunch() {
        MellenorApplication.setOnHandlerListener(msg -> nexts += msg.what == 1601 ? 1 : 0);
        open(new Intent(app, WebActivity.class).putExtra("delay", 3000));
        // 2900 ms stops just short of the 3000 ms delay, and 200 ms more reaches 3100, so the
        // count must go from 0 to 1 across that deadline.
        idle(2900);
        assertEquals(0, nexts);
        idle(200);
        assertEquals(1, nexts);

        // The counter keeps its 1 from the first screen, so an unchanged 1 after 30 idle seconds
        // shows that the second screen, opened without a delay, sent no 1601.
        WebActivity web = open(new Intent(app, WebActivity.class));
        idle(30000);
        assertEquals(1, nexts);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        nextStarted(LaunchActivity.class, 1000);
        assertTrue(web.isFinishing());
    }
}
