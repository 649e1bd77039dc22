/*
 * Drives MainActivity under Robolectric, both through the playlist in its launch intent and
 * through commands the test Backend pushes over the activity's socket, then checks what the
 * R.id.container fragment shows. Each test calls open first. It binds the hardware code HW on the
 * Backend and grants storage permissions before the activity starts. push waits for the activity's
 * private mSocket to connect before asking the Backend to send a command. showing reduces the
 * screen to one string: either the loading text, or the fragment class name and its url argument.
 * Most steps of a test are therefore a wait on that string through awaitShowing.
 */
package com.mellenor.tplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.finogeeks.lib.applet.client.FinAppClient;
import com.finogeeks.lib.applet.interfaces.ICallback;
import com.finogeeks.lib.applet.sdk.api.AppletApiManager;
import com.mellenor.tplayer.AppTestBase;
import com.mellenor.tplayer.Backend;
import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.R;
import com.mellenor.tplayer.components.Constants;
import com.mellenor.tplayer.utils.SpUtil;

import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTestBase {
    /**
     * Base that relative program urls such as demo/a.png are expected to resolve against; every
     * assertion builds the shown url as CDN plus the file name.
     */
    private static final String CDN = "http://cdn.player.example/demo/";
    /**
     * One applet manager shared by every test, so its close, clear and started-request counts keep
     * growing; the tests read a count first and assert only on the change.
     */
    private static final AppletApiManager APPLETS = FinAppClient.INSTANCE.getAppletApiManager();
    private MainActivity main;

    /**
     * HW is bound on the Backend before the activity starts, so the screen it connects as already
     * exists there; the playlist travels as a JSON string extra.
     */
    private void open(JSONObject playlist) throws Exception {
        Backend.bind(HW);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("hwCode", HW).putExtra("playlist", playlist.toString()));
    }

    private void push(String type, String param) throws Exception {
        // Reads the activity's socket by reflection and waits for it to connect, so the command
        // has a socket to reach; the assert then requires Backend.push to report a positive count.
        until("socket", () -> ((Socket) ReflectionHelpers.getField(main, "mSocket")).connected(), 10000);
        assertTrue(Backend.push(HW, type, param) > 0);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The program on screen as "Fragment url", or the loading text. */
    private String showing() {
        Fragment f = shown();
        // Returns an empty string while the container is empty or its view is not created yet, so
        // awaitShowing just keeps polling.
        if (f == null || f.getView() == null) {
            return "";
        }
        TextView loading = f.getView().findViewById(R.id.loadingText);
        // A view holding R.id.loadingText means the loading screen, and its text wins; otherwise
        // an ImageFragment with url CDN + "a.png" gives "ImageFragment " + CDN + "a.png".
        return loading != null ? loading.getText().toString() : f.getClass().getSimpleName() + " " + f.requireArguments().getString("url");
    }

    private void awaitShowing(String what) {
        until(what, () -> showing().equals(what), 15000);
    }

    /**
     * Gives the JSON text of one Backend records array, or an empty string on any error, so a
     * polled contains check stays false until the array exists.
     */
    private static String records(String kind) {
        try {
            return Backend.records().getJSONArray(kind).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Every program gets showTime 1000 and miniAppId app-1. In these tests type 1 plays as a
     * video, 2 as an image, 3 as a web page, 6 as live and 8 starts a mini-app.
     */
    private static JSONObject program(int type, String url) throws Exception {
        return new JSONObject().put("type", type).put("url", url).put("showTime", 1000).put("miniAppId", "app-1");
    }

    /**
     * Wraps one program as the apps list, which the second test uses in place of the main list.
     */
    private static JSONObject apps(JSONObject app) throws Exception {
        return new JSONObject().put("apps", new JSONArray().put(app));
    }

    @Test
    public void mainListPreloadsThenPlaysInTurnAndWrapsUntilExit() throws Exception {
        // The order is image, video, then a full-screen image, so the screens should be a.png,
        // v.mp4, b.png and then a.png again.
        open(new JSONObject().put("main", new JSONArray().put(program(2, "demo/a.png")).put(program(1, "demo/v.mp4"))
                .put(program(2, "demo/b.png").put("imageFullScreen", true))));
        // Right after start, the loading text counts the programs preloaded so far, anywhere from
        // 0 to 3 of 3.
        assertTrue(showing(), showing().matches("节目正在加载 \\[[0-3]/3]"));
        awaitShowing("节目正在加载 [3/3]");
        awaitShowing("ImageFragment " + CDN + "a.png");
        awaitShowing("VideoFragment " + CDN + "v.mp4");
        VideoView video = (VideoView) ((ViewGroup) shown().getView()).getChildAt(0);
        // The video view must be given the application proxy's url for the CDN address, not the
        // CDN address itself.
        assertEquals(MellenorApplication.getProxy().getProxyUrl(CDN + "v.mp4"), shadowOf(video).getVideoURIString());
        // The shadow video never ends on its own, so the completion listener is fired by hand to
        // move to the next program.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        awaitShowing("ImageFragment " + CDN + "b.png");
        // imageFullScreen true on b.png is expected to stretch the image with FIT_XY.
        assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) shown().getView()).getScaleType());
        // After the last program the list wraps back to the first.
        awaitShowing("ImageFragment " + CDN + "a.png");

        // a shorter list while a.png's 1601 is still queued
        Backend.playlist(HW, new JSONObject().put("main", new JSONArray().put(program(2, "demo/b.png"))));
        // Command 1 makes the activity fetch its playlist again, so the one-item list must take
        // over from the rotation still pending and show b.png.
        push("1", "");
        awaitShowing("ImageFragment " + CDN + "b.png");
        // The heartbeat's data is itself a JSON string inside the record, which is why the match
        // uses the escaped form of {"hwCode":HW}.
        until("heartbeat", () -> records("throbs").contains("{\\\"hwCode\\\":\\\"" + HW + "\\\"}"), 10000);

        // back from another screen: the list plays again, over one socket
        controller(main).pause().resume();
        awaitShowing("ImageFragment " + CDN + "a.png");
        // Both conditions together show that resume reconnected without leaving a second socket
        // for HW on the Backend.
        until("one socket", () -> ((Socket) ReflectionHelpers.getField(main, "mSocket")).connected() && Backend.sockets(HW) == 1, 10000);
        // Command 10 makes the activity finish.
        push("10", "");
        until("exit", main::isFinishing, 5000);
    }

    @Test
    public void appsPlayFullScreenAndTheMiniAppCanUnloadAndExit() throws Exception {
        // A type 3 apps program is asserted right after start, with no wait, as a WebFragment.
        open(apps(program(3, "http://cdn.example/demo/a.png")));
        assertEquals("WebFragment http://cdn.example/demo/a.png", showing());

        int closed = APPLETS.getCloseCount();
        Backend.playlist(HW, apps(program(6, "http://cdn.example/demo/v.mp4")));
        push("1", "");
        awaitShowing("LiveFragment http://cdn.example/demo/v.mp4");
        // Replacing the web program with live is expected to close the applet exactly once.
        assertEquals(closed + 1, APPLETS.getCloseCount());

        int started = APPLETS.getStartedRequests().size();
        // For a type 8 program, miniAppId becomes the started app id and url becomes the start
        // path.
        Backend.playlist(HW, apps(program(8, "pages/index").put("text", "a=1")));
        push("1", "");
        until("mini-app", () -> APPLETS.getStartedRequests().size() == started + 1, 10000);
        assertEquals("app-1", APPLETS.getStartedRequests().get(started).getAppId());
        assertEquals("pages/index", APPLETS.getStartedRequests().get(started).getStartParams().get("path"));

        int cleared = APPLETS.getClearCount();
        // Callback shared by both extension API calls; onFail throws, so calling a name the
        // activity has not registered fails the test.
        ICallback ignore = new ICallback() {
            public void onSuccess(JSONObject data) { }

            public void onFail() {
                throw new AssertionError("no such extension API");
            }
        };
        // Calling unload clears the applet once and shows a dialog asking for the next step; exit
        // then clears it a second time and finishes.
        FinAppClient.INSTANCE.getExtensionApiManager().callApi("unload", null, ignore);
        until("menu after unload", () -> APPLETS.getClearCount() == cleared + 1 && ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        assertEquals("请选择下一步操作", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        FinAppClient.INSTANCE.getExtensionApiManager().callApi("exit", null, ignore);
        until("exit", main::isFinishing, 5000);
        assertEquals(cleared + 2, APPLETS.getClearCount());
    }

    @Test
    public void emptyListShowsNoContentAndCommandsReachTheScreen() throws Exception {
        // A saved token and orientation are set so the unbind command at the end can be seen to
        // empty both.
        SpUtil.set(app, "token", HW);
        SpUtil.set(app, Constants.SCREEN_ORIENTATION_SETTING, "1");
        open(new JSONObject().put("main", new JSONArray()));
        // An empty main list shows the no-content text instead of any program.
        assertTrue(showing().startsWith("暂无内容\n\n您已成功绑定屏幕"));

        // Command 8 shows its parameter as the message of a dialog.
        push("8", "今晚停业");
        until("message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "今晚停业".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000);

        // Command 14 logs a check report to the Backend with the token, the main program count (0
        // here) and a QbSdk.canLoadX5() entry.
        push("14", "");
        until("check report", () -> Backend.lastLog("canLoadX5") != null, 5000);
        JSONObject report = new JSONObject(Backend.lastLog("canLoadX5"));
        assertEquals(HW, report.getString("Token"));
        assertEquals(0, report.getInt("Programs_Main"));
        assertTrue(report.has("QbSdk.canLoadX5()"));

        // MENU and BACK must each open a new dialog whose neutral button is the exit button.
        for (int key : new int[]{KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK}) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            main.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(before, menu);
            assertEquals("退出", menu.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        }

        // A list given only as fileUrl and fileType plays that single file as an image.
        Backend.playlist(HW, new JSONObject().put("fileUrl", "demo/b.png").put("fileType", 1));
        push("1", "");
        awaitShowing("ImageFragment " + CDN + "b.png");

        // Command 3 unbinds: LaunchActivity starts with CLEAR_TOP, and the token and orientation
        // settings both become empty, so their concatenation is "".
        push("3", "");
        Intent relaunch = nextStarted(LaunchActivity.class, 5000);
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("", SpUtil.get(app, "token") + SpUtil.get(app, Constants.SCREEN_ORIENTATION_SETTING));
        // the socket thread finishes the activity after it starts the next one
        until("unbind", main::isFinishing, 5000);
    }
}
