/*
 * Covers small utilities. LogUtil must forward formatted lines to a socket.io server only between
 * enable and disable. SnapShotUtil names snapshots after the MD5 of the path and writes JPEG,
 * SpUtil and ConfigUtil keep settings in preferences, DeviceUtil turns config codes and stored
 * settings into orientations, and ToastUtil cancels the previous toast.
 */
package com.mellenor.tplayer.utils;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.mellenor.tplayer.AppTestBase;
import com.mellenor.tplayer.Backend;
import com.mellenor.tplayer.components.Constants;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;

public class UtilsTest extends AppTestBase {

    @Test
    public void debugLogReachesTheServerFormattedUntilDisabled() throws Exception {
        // log-screen in the query is the device code that logs() filters the backend's records by.
        Socket socket = IO.socket("https://www.player-service.example:8388?deviceCode=log-screen");
        socket.connect();
        try {
            until("socket", socket::connected, 10000);
            LogUtil.enableSendDebugInfo(socket);
            // Three placeholders but only two arguments: the third {} stays as written and $two is
            // copied literally, giving "a=1 b=$two c={}".
            LogUtil.info("T", "a={} b={} c={}", 1, "$two");
            LogUtil.error("T", new IOException("io"), "failed {}", "here");
            LogUtil.disableSendDebugInfo();
            LogUtil.info("T", "after disable");
            // Waiting for a marker sent after disable gives the backend time to record the earlier
            // lines before "after disable" is checked as absent; this relies on the socket keeping
            // order.
            socket.emit("ANDROID_LOGS", "marker");
            until("marker", () -> logs().contains("marker"), 5000);
            List<String> logs = logs();
            assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.startsWith("enableSendDebugInfo socket=")));
            assertTrue(logs.toString(), logs.contains("a=1 b=$two c={}"));
            assertTrue(logs.toString(), logs.contains("【ERROR】failed here exception=io"));
            assertFalse(logs.toString(), logs.contains("after disable"));
        } finally {
            // Disabling again here means that a failed assertion does not leave LogUtil holding a
            // closed socket for later tests.
            LogUtil.disableSendDebugInfo();
            socket.close();
        }
    }

    @Test
    public void snapshotNamesFollowTheMd5OfThePathAndSaveAsJpeg() throws Exception {
        String name = SnapShotUtil.getSnapFileName(app, "demo/v.mp4");
        assertEquals(name, SnapShotUtil.getSnapFileName(app, "demo/v.mp4"));
        // The name is the cache dir plus the MD5 of the path plus .jpg, and it is the same on
        // every call for the same path.
        assertEquals(new File(app.getCacheDir(), Md5Util.md5("demo/v.mp4") + ".jpg").getPath(), name);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
        assertNull(Md5Util.md5(""));
        // An empty path gives a null digest, which string building turns into null.jpg.
        assertEquals(new File(app.getCacheDir(), "null.jpg").getPath(), SnapShotUtil.getSnapFileName(app, ""));

        SnapShotUtil.saveBitmapAsJpg(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), name);
        byte[] jpg = Files.readAllBytes(Paths.get(name));
        // FF D8 is the JPEG start-of-image marker, so this checks the file format, not the pixels.
        assertEquals((byte) 0xFF, jpg[0]);
        assertEquals((byte) 0xD8, jpg[1]);
    }

    @Test
    public void preferencesConfigAndOrientationRules() {
        assertEquals("", SpUtil.get(app, "never-set"));
        // setNotExits writes only when the key has no value, so the second call leaves "first" in
        // place.
        SpUtil.setNotExits(app, "k", "first");
        SpUtil.setNotExits(app, "k", "second");
        assertEquals("first", SpUtil.get(app, "k"));

        // Codes 1 to 4 map to landscape, portrait, reverse landscape and reverse portrait; an
        // unknown code such as 7 gives landscape.
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, DeviceUtil.getScreenOrientationByConfig(1));
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, DeviceUtil.getScreenOrientationByConfig(2));
        assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, DeviceUtil.getScreenOrientationByConfig(3));
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, DeviceUtil.getScreenOrientationByConfig(4));
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, DeviceUtil.getScreenOrientationByConfig(7));
        // With nothing stored the result is landscape; after the constant is stored as a string
        // under SCREEN_ORIENTATION_SETTING, it is read back.
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, DeviceUtil.getScreenOrientation(app));
        SpUtil.set(app, Constants.SCREEN_ORIENTATION_SETTING, String.valueOf(SCREEN_ORIENTATION_REVERSE_PORTRAIT));
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, DeviceUtil.getScreenOrientation(app));

        // When unset, isTxPlayer is true and the image settings read null. aliplayer, "2" and 20
        // change them, "1" turns keep-scaled on, and resetConfig returns to the unset state.
        assertTrue(ConfigUtil.isTxPlayer(app));
        assertNull(ConfigUtil.isImageKeepScaled(app));
        assertNull(ConfigUtil.getImageShowTime(app));
        ConfigUtil.setPlayerType(app, "aliplayer");
        ConfigUtil.setImageScaled(app, "2");
        ConfigUtil.setImageShowTime(app, 20);
        assertFalse(ConfigUtil.isTxPlayer(app));
        assertFalse(ConfigUtil.isImageKeepScaled(app));
        assertEquals(Integer.valueOf(20), ConfigUtil.getImageShowTime(app));
        ConfigUtil.setImageScaled(app, "1");
        assertTrue(ConfigUtil.isImageKeepScaled(app));
        ConfigUtil.resetConfig(app);
        assertTrue(ConfigUtil.isTxPlayer(app));
        assertNull(ConfigUtil.isImageKeepScaled(app));
        assertNull(ConfigUtil.getImageShowTime(app));
    }

    @Test
    public void aNewToastCancelsThePreviousOne() {
        ToastUtil.show(app, "first");
        ToastUtil.show(app, "second");
        List<Toast> shown = shadowOf(app).getShownToasts();
        assertEquals(2, shown.size());
        assertTrue(shadowOf(shown.get(0)).isCancelled());
        assertFalse(shadowOf(shown.get(1)).isCancelled());
    }

    private static List<String> logs() {
        List<String> lines = new ArrayList<>();
        try {
            JSONArray logs = Backend.records().getJSONArray("logs");
            for (int i = 0; i < logs.length(); i++) {
                if ("log-screen".equals(logs.getJSONObject(i).optString("deviceCode"))) {
                    lines.add(logs.getJSONObject(i).optString("data"));
                }
            }
        } catch (Exception e) {
            // not yet
        }
        return lines;
    }
}
