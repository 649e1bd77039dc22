/*
 * Drives AgentActivity against the backend. With storage already granted, the activity shows its
 * version, the notice in a selected marquee and a QR image fetched with the screen's code. Once
 * its socket connects, a bind opens MainActivity with the code and playlist, stores the token,
 * finishes the agent, and destroying it closes the socket. Without the permissions it asks for
 * both storage permissions and asks again after a denial through a dialog. The back key brings up
 * an exit dialog.
 */
package com.mellenor.tplayer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellenor.tplayer.AppTestBase;
import com.mellenor.tplayer.Backend;
import com.mellenor.tplayer.R;
import com.mellenor.tplayer.utils.SpUtil;

import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class AgentActivityTest extends AppTestBase {
    /**
     * The order matters, because assertArrayEquals compares the requested array element by
     * element.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private AgentActivity agent;

    @Test
    public void bindLogsInAndOpensTheOlderPlayer() throws Exception {
        // The notice and the playlist are set before the activity starts, so its first fetches see
        // them.
        Backend.notice("今日特价");
        Backend.playlist(HW, new JSONObject().put("main", new JSONArray()));
        // Granting both permissions up front is why no permission request is expected just after
        // start.
        shadowOf(app).grantPermissions(STORAGE);
        Glide.tearDown(); // an earlier test's QR image would come from Glide's caches
        agent = start(AgentActivity.class, null);
        assertNull(shadowOf(agent).getLastRequestedPermission());
        assertEquals("Ver：4.5.3", ((TextView) agent.findViewById(R.id.txtAgentClientVersion)).getText().toString());
        TextView marquee = agent.findViewById(R.id.txtHardwareNumber);
        until("notice", () -> "今日特价".equals(marquee.getText().toString()), 10000);
        // A TextView marquee scrolls only while it is selected.
        assertTrue(marquee.isSelected());
        ImageView qrImage = agent.findViewById(R.id.agentImageQrcode);
        until("QR image", () -> qrImage.getDrawable() != null, 10000);
        JSONObject qr = Backend.lastRequest("/mapi/touping/getQRCode");
        assertEquals("service.example", qr.getString("host"));
        assertEquals(HW, qr.getJSONObject("form").getString("hwCode"));
        assertEquals("DANGBEI", qr.getJSONObject("form").getString("channelCode"));

        // The socket is read by reflection, and the test waits until it is connected, because a
        // bind sent earlier would reach no socket.
        until("socket", () -> ((Socket) ReflectionHelpers.getField(agent, "mSocket")).connected(), 10000);
        Backend.bind(HW);
        Intent main = nextStarted(MainActivity.class, 10000);
        assertEquals(HW, main.getStringExtra("hwCode"));
        // The playlist arrives as the same JSON text that was posted to the backend.
        assertEquals("{\"main\":[]}", main.getStringExtra("playlist"));
        assertEquals(HW, SpUtil.get(app, "token"));
        assertTrue(agent.isFinishing());
        // Destroying the agent here lets the test see the backend's socket count drop to 0; the
        // base class's later destroy of the same controller throws, and that exception is caught
        // and ignored.
        controller(agent).pause().stop().destroy();
        until("socket closed", () -> Backend.sockets(HW) == 0, 5000);
    }

    @Test
    public void deniedStorageAsksAgainAndBackOffersExit() {
        agent = start(AgentActivity.class, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(agent).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);

        // Both permissions are denied, which is the case that brings up the re-ask dialog.
        agent.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog reask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("缺少必要的权限应用将无法正常使用", shadowOf(reask).getMessage());
        reask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs what the negative button posted before the new request is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(agent).getLastRequestedPermission();
        // A different request object proves the permissions were asked for a second time.
        assertNotSame(asked, again);
        assertArrayEquals(STORAGE, again.requestedPermissions);

        // Back is not consumed (false), yet the exit dialog is shown.
        assertFalse(agent.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请选择下一步操作", shadowOf(exit).getMessage());
        assertEquals("退出", exit.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }
}
