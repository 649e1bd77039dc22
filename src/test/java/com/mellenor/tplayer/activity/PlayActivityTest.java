/*
 * Exercises PlayActivity under Robolectric across six areas: playlist preloading with its loading
 * text, the RecyclerView carousel that cycles programs, the R.id.playContainer fragments for web,
 * live and mini-app programs, handler messages sent through MellenorApplication.sendMessage,
 * socket commands pushed by the Backend, and the permission dialogs and popup menu. Playlists are
 * built as JSON strings with img, video and playlist. Activities start through open, which grants
 * storage permissions, or through start directly when the permission prompt is under test.
 * watchLoading must run before the activity starts and track just after it; they record loading
 * texts and carousel moves over time. Every check then waits on visible or recorded state.
 * resetStatics puts the static debug flag and handler listener back after each test.
 */
package com.mellenor.tplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.finogeeks.lib.applet.client.FinAppClient;
import com.finogeeks.lib.applet.sdk.api.AppletApiManager;
import com.finogeeks.lib.applet.sdk.api.request.IFinAppletRequest;
import com.mellenor.tplayer.AppTestBase;
import com.mellenor.tplayer.Backend;
import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.R;
import com.mellenor.tplayer.activity.carousel.holder.AliVideoViewHolder;
import com.mellenor.tplayer.activity.carousel.holder.ImageViewHolder;
import com.mellenor.tplayer.activity.carousel.holder.TxVideoViewHolder;
import com.mellenor.tplayer.activity.views.fragments.LiveFragment;
import com.mellenor.tplayer.activity.views.fragments.WebFragment;
import com.mellenor.tplayer.activity.views.fragments.sys.LoadingFragment;
import com.mellenor.tplayer.components.Constants;
import com.mellenor.tplayer.utils.ConfigUtil;
import com.mellenor.tplayer.utils.LogUtil;
import com.mellenor.tplayer.utils.SpUtil;

import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayActivityTest extends AppTestBase {
    /**
     * Base loading text; while preloading, a " [done/total]" suffix is added to it.
     */
    private static final String LOADING = "节目正在加载";
    /**
     * Applet counts are shared with other tests, so each check reads a count first and compares
     * the change.
     */
    private final AppletApiManager applets = FinAppClient.INSTANCE.getAppletApiManager();

    @After
    public void resetStatics() {
        // Static fields outlive a test in the same JVM, so they are reset after each one.
        LogUtil.IS_DEBUG = false;
        MellenorApplication.setOnHandlerListener(null);
    }

    @Test
    public void mainPlaylistPreloadsWithProgressThenCarouselWraps() throws Exception {
        // Has to run before open, so the hooks are in place when the new activity creates its
        // LoadingFragment and its very first text is seen.
        List<String> texts = watchLoading();
        PlayActivity a = open(playlist("main", img("demo/a.png", 300), img("demo/b.png", 300), video("demo/v.mp4")));
        List<Visit> seen = track(a, 4);
        // The plain text comes first, then one step per finished download: three programs give
        // [0/3] through [3/3].
        assertEquals(Arrays.asList(LOADING, LOADING + " [0/3]", LOADING + " [1/3]", LOADING + " [2/3]", LOADING + " [3/3]"), texts);
        // Once everything is loaded, the loading fragment is removed.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("loadingFragmentTAG"));
        // The carousel visits 0, 1 and 2 and then wraps to 0.
        assertEquals("[0, 1, 2, 0]", seen.subList(0, 4).toString());
        // The first image's showTime of 300 keeps it on screen for at least 300 ms of uptime
        // before the next move.
        assertTrue(seen.get(1).time - seen.get(0).time >= 300);
        assertEquals("demo/a.png", ((ImageViewHolder) holder(a, 0)).getProgram().getUrl());
        // With no player type set, the video is held by TxVideoViewHolder; the next test sets
        // aliplayer to get the other holder.
        assertTrue(seen.get(2).holder instanceof TxVideoViewHolder);
    }

    @Test
    public void failedImageIsTriedThreeTimesConfiguredImageTimeAndAliPlayer() throws Exception {
        // With image show time set to 1, moves below come at least 1000 ms apart. This setting
        // takes over from the programs' own showTime of 600000, which would otherwise keep a full
        // round from finishing within 15000 ms.
        ConfigUtil.setPlayerType(app, "aliplayer");
        ConfigUtil.setImageShowTime(app, 1);
        List<String> texts = watchLoading();
        PlayActivity a = open(playlist("main", img("demo/b.png", 600000), img("test/missing.png", 600000), video("demo/v.mp4")));
        List<Visit> seen = track(a, 1);
        // missing.png never loads, so the count stops at [2/3], and the Backend logs exactly three
        // requests for it.
        assertEquals(LOADING + " [2/3]", texts.get(texts.size() - 1));
        assertEquals(3, requests("/test/missing.png"));

        until("carousel round", () -> seen.size() >= 4, 15000);
        assertEquals("[0, 1, 2, 0]", seen.subList(0, 4).toString());
        assertTrue(seen.get(1).time - seen.get(0).time >= 1000);
        assertTrue(seen.get(2).time - seen.get(1).time >= 1000);
        assertTrue(seen.get(2).holder instanceof AliVideoViewHolder);

        // a single video starts again when it ends
        MellenorApplication.sendMessage(1401, 0, reply(playlist("main", video("demo/v.mp4"))));
        until("single video", () -> adapter(a).getItemCount() == 1 && aliPlayer(a) != null, 15000);
        Object first = aliPlayer(a);
        // A different aliPlayer object on the same single holder shows that the player was rebuilt
        // when the video ended.
        until("played again", () -> aliPlayer(a) != null && aliPlayer(a) != first, 15000);
    }

    @Test
    public void appsWebLiveMiniAppFileUrlEmptyAndHandlerMessages() throws Exception {
        Backend.bind(HW);
        // A playlist holding only fileUrl plays that one file as a single carousel image.
        PlayActivity a = open(new JSONObject().put("fileUrl", "demo/a.png").toString());
        until("file shown", () -> shown(a) == 0, 10000);
        assertEquals(1, adapter(a).getItemCount());
        assertEquals("demo/a.png", ((ImageViewHolder) holder(a, 0)).getProgram().getUrl());

        String page = "http://cdn.example/demo/a.png";
        JSONObject web = new JSONObject().put("type", 3).put("url", page).put("showTime", 0);
        // Message 1401 takes a server reply. An apps list with a type 3 program loads the page in
        // playContainer and empties the carousel adapter.
        MellenorApplication.sendMessage(1401, 0, reply(playlist("apps", web)));
        until("web page", () -> container(a) instanceof WebFragment, 5000);
        assertEquals(page, shadowOf((WebView) container(a).getView()).getLastLoadedUrl());
        assertEquals(0, adapter(a).getItemCount());

        MellenorApplication.sendMessage(1401, 0, reply(playlist("apps", new JSONObject().put("type", 6).put("url", "http://cdn.example/demo/v.mp4"))));
        until("live", () -> container(a) instanceof LiveFragment, 5000);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("webFragmentTAG"));
        // Switching to live removes the web fragment by its tag and shows a toast first.
        assertEquals("即将进入直播", ShadowToast.getTextOfLatestToast());

        // a failed reply asks the server again, which now has the mini-app
        int started = applets.getStartedRequests().size();
        Backend.playlist(HW, new JSONObject(playlist("apps", new JSONObject().put("type", 8)
                .put("miniAppId", "mini-1").put("url", "pages/index").put("text", "a=1"))));
        // The reply with code 0 carries no params, so the mini-app list is put on the Backend
        // beforehand for the activity to fetch.
        MellenorApplication.sendMessage(1401, 0, new JSONObject().put("code", 0));
        until("applet started", () -> applets.getStartedRequests().size() == started + 1, 10000);
        IFinAppletRequest req = applets.getStartedRequests().get(started);
        assertEquals("mini-1", req.getAppId());
        assertEquals("pages/index", req.getStartParams().get("path"));
        // The program's text becomes the start query.
        assertEquals("a=1", req.getStartParams().get("query"));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("liveFragmentTAG"));

        int events = applets.getSentEvents().size();
        // The push waits until the Backend has a socket for HW; command 15 then turns into one
        // applet event for mini-1 whose params name onAppletDataUpdate.
        until("socket", () -> Backend.sockets(HW) > 0, 10000);
        Backend.push(HW, "15", "");
        until("applet event", () -> applets.getSentEvents().size() == events + 1, 5000);
        assertEquals("mini-1", applets.getSentEvents().get(events).getAppId());
        assertTrue(applets.getSentEvents().get(events).getParams().contains("onAppletDataUpdate"));

        int closed = applets.getCloseCount();
        int cleared = applets.getClearCount();
        // After messages 1803 and 3003, one close and one clear are counted and the popup menu is
        // showing.
        MellenorApplication.sendMessage(1803);
        MellenorApplication.sendMessage(3003);
        until("unload", () -> applets.getClearCount() == cleared + 1, 2000);
        assertEquals(closed + 1, applets.getCloseCount());
        assertTrue(menu(a).isShowing());

        // An apps list with no programs ends at the no-content text.
        MellenorApplication.sendMessage(1401, 0, reply(playlist("apps")));
        until("no content", () -> String.valueOf(loadingText(a)).startsWith("暂无内容"), 5000);

        int resolutions = requests("/mapi/touping/updateResolution");
        // Message 2001 with argument 3 gives REVERSE_LANDSCAPE: it is applied, saved in SpUtil and
        // reported once to updateResolution.
        MellenorApplication.sendMessage(2001, 0, 3);
        until("resolution", () -> requests("/mapi/touping/updateResolution") == resolutions + 1, 5000);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(String.valueOf(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE), SpUtil.get(app, Constants.SCREEN_ORIENTATION_SETTING));

        // Message 3004 finishes the activity and clears the applet a second time.
        MellenorApplication.sendMessage(3004);
        until("exit", a::isFinishing, 2000);
        assertEquals(cleared + 2, applets.getClearCount());
    }

    @Test
    public void permissionDialogsAndMenu() throws Exception {
        // Permissions are not granted here, so a dialog asking for local storage comes first.
        PlayActivity a = start(PlayActivity.class, intent(playlist("main")));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("请允许使用本地存储"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity requests with code 127; denying it keeps the plain loading text and leads
        // to a second dialog asking again.
        assertEquals(127, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(127, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(LOADING, loadingText(a));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(again).getMessage().toString().contains("是否重新授权"));
        // Declining the second dialog goes on without storage and ends at the no-content text.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until("no content", () -> String.valueOf(loadingText(a)).startsWith("暂无内容"), 5000);

        // screenInfo is loaded after start, and the menu's version line depends on it.
        until("screen info", () -> ReflectionHelpers.getField(a, "screenInfo") != null, 5000);
        key(a, KeyEvent.KEYCODE_MENU);
        PopupWindow menu = menu(a);
        assertTrue(menu.isShowing());
        String id = Backend.records().getJSONObject("screens").getJSONObject(HW).getString("screenUniqueId");
        // The version line joins the screen id from the Backend's screens record with client
        // version 4.5.3.
        assertEquals("编号:" + id + " | 客户端:4.5.3", ((TextView) menu.getContentView().findViewById(R.id.menuTxtVersion)).getText().toString());
        Button config = button(menu, R.id.menuBtnConfig);
        Button exit = button(menu, R.id.menuBtnExit);
        Button cancel = button(menu, R.id.menuBtnCancle);
        // When the menu opens, exit has the focused background and the other two have the plain
        // one.
        assertStyled(exit, config, cancel);
        shadowOf(Looper.getMainLooper()).idle();
        cancel.requestFocus();
        // Moving focus to cancel moves the focused background with it.
        assertStyled(cancel, exit, config);
        cancel.performClick();
        assertFalse(menu.isShowing());

        // BACK opens the same menu again, with exit back in focus.
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(menu.isShowing());
        assertStyled(exit, config, cancel);
        config.performClick();
        Intent opened = nextStarted(ConfigActivity.class, 1000);
        // Config opens ConfigActivity with the token and isSvip false, and finishes this activity.
        assertFalse(opened.getBooleanExtra("isSvip", true));
        assertEquals(HW, opened.getStringExtra("TOKEN"));
        assertTrue(a.isFinishing());

        // mFinished is the Activity field behind isFinishing; clearing it lets the exit click be
        // seen to finish the activity again.
        ReflectionHelpers.setField(a, "mFinished", false);
        exit.performClick();
        assertTrue(a.isFinishing());

        // With svip set on the Backend, a fresh activity passes isSvip true to ConfigActivity.
        Backend.svip(HW, true);
        PlayActivity b = open(playlist("main"));
        until("screen info", () -> ReflectionHelpers.getField(b, "screenInfo") != null, 5000);
        key(b, KeyEvent.KEYCODE_MENU);
        button(menu(b), R.id.menuBtnConfig).performClick();
        assertTrue(nextStarted(ConfigActivity.class, 1000).getBooleanExtra("isSvip", false));
    }

    @Test
    public void socketCommandsAndHeartbeat() throws Exception {
        Backend.bind(HW);
        SpUtil.set(app, "token", HW);
        PlayActivity a = open(playlist("main", img("demo/a.png", 60000)));
        until("carousel", () -> shown(a) == 0, 10000);
        until("socket", () -> Backend.sockets(HW) > 0, 10000);

        // back from another screen: one socket still
        controller(a).pause().resume();
        until("one socket", () -> ((Socket) ReflectionHelpers.getField(a, "mSocket")).connected()
                && Backend.sockets(HW) == 1 && shown(a) == 0, 10000);

        // Command 1 fetches the list again, and the two-image list replaces the carousel with
        // b.png first.
        Backend.playlist(HW, new JSONObject(playlist("main", img("demo/b.png", 60000), img("demo/a.png", 60000))));
        Backend.push(HW, "1", "");
        until("new carousel", () -> adapter(a).getItemCount() == 2 && shown(a) == 0, 10000);
        assertEquals("demo/b.png", ((ImageViewHolder) holder(a, 0)).getProgram().getUrl());

        // Messages shown after command 4 reach the remote log; after command 5 the bye alert does
        // not, as the check below confirms.
        Backend.push(HW, "4", "");
        Backend.push(HW, "8", "hello");
        until("alert", () -> "hello".equals(alert()), 5000);
        until("remote log", () -> logs().contains("message=hello"), 5000);
        Backend.push(HW, "5", "");
        Backend.push(HW, "8", "bye");
        // Command 14 logs a check report; here it should carry the token, the device id and a main
        // program count of 2.
        Backend.push(HW, "14", "");
        until("alert", () -> "bye".equals(alert()), 5000);
        until("check", () -> Backend.lastLog("Programs_Main") != null, 5000);
        assertFalse(logs().contains("bye"));
        // a log the main thread sent before "5" may still arrive after the report
        JSONObject check = new JSONObject(Backend.lastLog("Programs_Main"));
        assertEquals(HW, check.getString("Token"));
        assertEquals(HW, check.getString("DeviceId"));
        assertEquals(2, check.getInt("Programs_Main"));

        until("heartbeat", () -> records().optJSONArray("throbs").length() > 0, 10000);
        // Each heartbeat has deviceCode and a data string whose own JSON holds hwCode.
        JSONObject throb = records().getJSONArray("throbs").getJSONObject(0);
        assertEquals(HW, throb.getString("deviceCode"));
        assertEquals(HW, new JSONObject(throb.getString("data")).getString("hwCode"));

        int resolutions = requests("/mapi/touping/updateResolution");
        // Command 12 with 2 gives PORTRAIT, which is applied, saved and reported once.
        Backend.push(HW, "12", "2");
        until("resolution", () -> requests("/mapi/touping/updateResolution") == resolutions + 1, 5000);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(String.valueOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT), SpUtil.get(app, Constants.SCREEN_ORIENTATION_SETTING));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Command 13 finishes the activity and sets an alarm whose pending intent starts
        // LaunchActivity.
        Backend.push(HW, "13", "");
        until("restart", a::isFinishing, 5000);
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), relaunch.getComponent().getClassName());

        // the activity lives on until destroyed: clear the flag to see the next command finish it
        ReflectionHelpers.setField(a, "mFinished", false);
        Backend.push(HW, "10", "");
        until("exit", a::isFinishing, 5000);

        ReflectionHelpers.setField(a, "mFinished", false);
        // Command 3 starts LaunchActivity, finishes this one and empties the token and orientation
        // settings.
        Backend.push(HW, "3", "");
        nextStarted(LaunchActivity.class, 5000);
        until("unbind", a::isFinishing, 5000);
        assertEquals("", SpUtil.get(app, "token"));
        assertEquals("", SpUtil.get(app, Constants.SCREEN_ORIENTATION_SETTING));
    }

    // ---- helpers ----

    private Intent intent(String playlist) {
        return new Intent(app, PlayActivity.class).putExtra("hwCode", HW).putExtra("playlist", playlist);
    }

    /**
     * Permissions are granted before start so no dialog interrupts; permissionDialogsAndMenu calls
     * start itself to see the dialogs.
     */
    private PlayActivity open(String playlist) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return start(PlayActivity.class, intent(playlist));
    }

    private static JSONObject img(String url, long showTime) throws Exception {
        return new JSONObject().put("type", 2).put("url", url).put("showTime", showTime);
    }

    private static JSONObject video(String url) throws Exception {
        return new JSONObject().put("type", 1).put("url", url);
    }

    /**
     * Builds {key: [programs]} as a string; for example, playlist("main") is an empty main list.
     */
    private static String playlist(String key, JSONObject... programs) throws Exception {
        JSONArray arr = new JSONArray();
        for (JSONObject p : programs) {
            arr.put(p);
        }
        return new JSONObject().put(key, arr).toString();
    }

    /**
     * The shape the 1401 message takes in these tests: code 1, HW and the playlist string under
     * params.
     */
    private static JSONObject reply(String playlist) throws Exception {
        return new JSONObject().put("code", 1).put("hwCode", HW).put("params", playlist);
    }

    /**
     * Null while the loading fragment is absent or has no view; callers wrap the result in
     * String.valueOf, so their startsWith checks just stay false.
     */
    private static String loadingText(PlayActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("loadingFragmentTAG");
        return f == null || f.getView() == null ? null
                : ((TextView) f.getView().findViewById(R.id.loadingText)).getText().toString();
    }

    /** The texts of the loading fragment of the next PlayActivity. */
    private List<String> watchLoading() {
        // Records the text once when the view is created and again after every change. The
        // application-level callback is never unregistered, so it also hooks any later activity in
        // the same test.
        List<String> texts = new ArrayList<>();
        FragmentManager.FragmentLifecycleCallbacks watch = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof LoadingFragment) {
                    TextView view = v.findViewById(R.id.loadingText);
                    texts.add(view.getText().toString());
                    view.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        public void afterTextChanged(Editable s) {
                            texts.add(s.toString());
                        }
                    });
                }
            }
        };
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(watch, false);
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        return texts;
    }

    /** The carousel's moves: position, looper clock and holder. */
    private static final class Visit {
        final int pos;
        final long time;
        final RecyclerView.ViewHolder holder;

        Visit(int pos, long time, RecyclerView.ViewHolder holder) {
            this.pos = pos;
            this.time = time;
            this.holder = holder;
        }

        @Override
        public String toString() {
            // Only the position is printed, so a list of visits reads like [0, 1, 2, 0].
            return String.valueOf(pos);
        }
    }

    /** Records the carousel's moves, waiting for the first n. */
    private static List<Visit> track(PlayActivity a, int n) {
        // The listener is added only after the activity has started, so a move made before that is
        // not recorded. Each scroll stores the first visible position, the uptime clock and the
        // holder at that position.
        List<Visit> seen = new ArrayList<>();
        recycler(a).addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                int p = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
                seen.add(new Visit(p, SystemClock.uptimeMillis(), rv.findViewHolderForAdapterPosition(p)));
            }
        });
        until("carousel", () -> seen.size() >= n, 15000);
        return seen;
    }

    private static Fragment container(PlayActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.playContainer);
    }

    private static RecyclerView recycler(PlayActivity a) {
        return a.findViewById(R.id.mainRecyclerView);
    }

    private static RecyclerView.Adapter<?> adapter(PlayActivity a) {
        return recycler(a).getAdapter();
    }

    private static RecyclerView.ViewHolder holder(PlayActivity a, int position) {
        return recycler(a).findViewHolderForAdapterPosition(position);
    }

    /** The carousel's shown position, -1 while it is hidden or empty. */
    private static int shown(PlayActivity a) {
        RecyclerView rv = recycler(a);
        // Returns -1 while the carousel is hidden or has no adapter, as in the web, live and
        // mini-app cases.
        if (rv.getVisibility() != View.VISIBLE || rv.getAdapter() == null) {
            return -1;
        }
        return ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
    }

    private static Object aliPlayer(PlayActivity a) {
        RecyclerView.ViewHolder h = holder(a, 0);
        // Null unless position 0 is an AliVideoViewHolder, so a rebuilt player shows up as a new
        // object.
        return h instanceof AliVideoViewHolder ? ((AliVideoViewHolder) h).aliPlayer : null;
    }

    private static PopupWindow menu(PlayActivity a) {
        return ReflectionHelpers.getField(a, "menuWindow");
    }

    private static Button button(PopupWindow menu, int id) {
        return menu.getContentView().findViewById(id);
    }

    private static void key(PlayActivity a, int code) {
        // Goes through dispatchKeyEvent, so the key takes the activity's full dispatch path rather
        // than a direct handler call.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static void assertStyled(Button focused, Button... others) {
        // Identifies each background by the drawable resource it was created from:
        // button_navigation for the focused button, button_navigation_cancle for the rest.
        assertEquals(R.drawable.button_navigation, shadowOf(focused.getBackground()).getCreatedFromResId());
        for (Button b : others) {
            assertEquals(R.drawable.button_navigation_cancle, shadowOf(b.getBackground()).getCreatedFromResId());
        }
    }

    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Turns a checked failure into an AssertionError so lambdas passed to until can call it.
     */
    private static JSONObject records() {
        try {
            return Backend.records();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String logs() {
        return records().optJSONArray("logs").toString();
    }

    private static int requests(String path) {
        // Counts request records whose path matches exactly; query strings or other hosts do not
        // count.
        JSONArray all = records().optJSONArray("requests");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            n += path.equals(all.optJSONObject(i).optString("path")) ? 1 : 0;
        }
        return n;
    }
}
