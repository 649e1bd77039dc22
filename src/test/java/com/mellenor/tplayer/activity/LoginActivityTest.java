/*
 * Covers the login flow through LaunchActivity and LoginActivity against the backend. With nothing
 * stored, launch forwards to login, and a bind delivered over the screen's socket opens
 * PlayActivity with the code and playlist. Login also shows its version, the notice marquee and a
 * QR request carrying the screen's details. It toasts on message 1402 and exits through a dialog
 * on back. A stored token is cleared when the screen is not bound, but a bound screen logs in
 * silently, and a push that the activity cannot use relaunches the app.
 */
package com.mellenor.tplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.R;

import com.mellenor.tplayer.AppTestBase;
import com.mellenor.tplayer.Backend;
import com.mellenor.tplayer.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void launchOpensLoginAndABindLogsInAndOpensThePlaylist() throws Exception {
        // Nothing is stored, so launch forwards straight to login and finishes.
        LaunchActivity launch = start(LaunchActivity.class, null);
        Intent login = nextStarted(LoginActivity.class, 1000);
        assertTrue(launch.isFinishing());

        // Login is started with the intent that launch produced.
        start(LoginActivity.class, login);
        // The bind is sent only once the socket is up, so the delivered count is 1 and not 0.
        until("socket of the screen", () -> sockets(HW) > 0, 10000);
        Backend.playlist(HW, new JSONObject().put("main", new org.json.JSONArray()));
        assertEquals(1, Backend.bind(HW));

        Intent play = nextStarted(PlayActivity.class, 10000);
        assertEquals(HW, play.getStringExtra("hwCode"));
        assertEquals("{\"main\":[]}", play.getStringExtra("playlist"));
        assertEquals(HW, SpUtil.get(app, "token"));
    }

    @Test
    public void showsQrVersionAndNoticeToastsFailedLoadAndExitsOnBack() throws Exception {
        Backend.notice("本周六闭店盘点");
        LoginActivity login = start(LoginActivity.class, null);
        TextView version = login.findViewById(R.id.txtAgentClientVersion);
        assertEquals("Ver：4.5.3", version.getText().toString());
        TextView marquee = login.findViewById(R.id.txtHardwareNumber);
        until("notice in the marquee", () -> "本周六闭店盘点".equals(marquee.getText().toString()), 10000);
        assertTrue(marquee.isSelected());
        until("QR request", () -> Backend.lastRequest("/mapi/touping/getQRCode") != null, 10000);
        JSONObject qr = Backend.lastRequest("/mapi/touping/getQRCode").getJSONObject("form");
        assertEquals(HW, qr.getString("hwCode"));
        assertEquals("DANGBEI", qr.getString("channelCode"));
        assertEquals("4.5.3", qr.getString("clientVersion"));

        // Message 1402, sent through the application's handler, makes login show a failed-load
        // toast.
        MellenorApplication.sendMessage(1402, 0L, "x");
        until("1402 toast", () -> "加载内容失败".equals(ShadowToast.getTextOfLatestToast()), 2000);

        // This goes through dispatchKeyEvent rather than onKeyDown, so it covers the full key
        // path.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        until("exit", login::isFinishing, 2000);
    }

    @Test
    public void storedTokenLogsInSilentlyOrIsClearedAndAFailedBindRelaunches() throws Exception {
        // The backend was reset and does not know this screen, so the stored token is rejected,
        // cleared and reported with a toast.
        SpUtil.set(app, "token", "old-token");
        // Built directly rather than through start, so this test destroys it itself in finally;
        // the base class's teardown does not track it.
        ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
        try {
            until("token cleared", () -> "".equals(SpUtil.get(app, "token")), 10000);
            assertEquals("登录令牌已失效，请联系服务商。", ShadowToast.getTextOfLatestToast());

            until("socket of the screen", () -> sockets(HW) > 0, 10000);
            // A type "2" push with an unknown code reaches the one connected socket and makes
            // login relaunch LaunchActivity with CLEAR_TOP.
            assertEquals(1, Backend.push(HW, "2", "unknown-code"));
            Intent relaunch = nextStarted(LaunchActivity.class, 10000);
            assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(first.get().isFinishing());
        } finally {
            first.pause().stop().destroy();
        }

        // This time the screen is bound before login starts, so the stored token is kept and
        // PlayActivity opens without a new bind.
        SpUtil.set(app, "token", "old-token");
        Backend.bind(HW);
        Backend.playlist(HW, new JSONObject().put("main", new JSONArray()));
        start(LoginActivity.class, null);
        Intent play = nextStarted(PlayActivity.class, 10000);
        assertEquals(HW, play.getStringExtra("hwCode"));
        assertEquals("old-token", SpUtil.get(app, "token"));
    }

    /**
     * Unlike Backend.sockets, this returns 0 on any failure, so polling in until keeps going
     * through a failed read of the records.
     */
    private static int sockets(String hw) {
        try {
            return Backend.records().getJSONObject("sockets").optInt(hw);
        } catch (Exception e) {
            return 0;
        }
    }
}
