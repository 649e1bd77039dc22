/*
 * Runs the full-screen player for a bound display. It takes a device code and a playlist JSON from
 * the launching intent, turns the playlist into Program objects, and preloads their media on a
 * background thread. Once the done count reaches the list size, it hides the loading fragment and
 * hands the list to a carousel RecyclerView. A playlist that names an app entry instead puts one
 * website, live or mini-program item on screen. On each resume it registers a handler for
 * application messages, opens a Socket.IO connection keyed by the device code and starts a
 * heartbeat; handler and socket messages reload content, change orientation, show alerts or leave
 * the app.
 */
package com.mellenor.tplayer.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.danikula.videocache.HttpProxyCacheServer;
import com.finogeeks.lib.applet.anim.FadeInAnim;
import com.finogeeks.lib.applet.client.FinAppClient;
import com.finogeeks.lib.applet.interfaces.FinCallback;
import com.finogeeks.lib.applet.sdk.api.request.IFinAppletRequest;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;
import com.mellenor.tplayer.R;
import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.activity.base.BaseActivity;
import com.mellenor.tplayer.activity.carousel.CarouselAdapter;
import com.mellenor.tplayer.activity.carousel.layoutmanager.SimpleLinearLayoutManager;
import com.mellenor.tplayer.activity.views.fragments.LiveFragment;
import com.mellenor.tplayer.activity.views.fragments.WebFragment;
import com.mellenor.tplayer.activity.views.fragments.sys.LoadingFragment;
import com.mellenor.tplayer.components.Constants;
import com.mellenor.tplayer.components.finclip.AppletSdkInit;
import com.mellenor.tplayer.components.finclip.api.AppletCallback;
import com.mellenor.tplayer.components.model.Program;
import com.mellenor.tplayer.components.model.ScreenInfo;
import com.mellenor.tplayer.utils.ApiUtil;
import com.mellenor.tplayer.utils.DeviceUtil;
import com.mellenor.tplayer.utils.GlideUtil;
import com.mellenor.tplayer.utils.HttpUtil;
import com.mellenor.tplayer.utils.LogUtil;
import com.mellenor.tplayer.utils.PackageUtil;
import com.mellenor.tplayer.utils.SocketIOUtil;
import com.mellenor.tplayer.utils.SpUtil;
import com.mellenor.tplayer.utils.ToastUtil;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

public class PlayActivity extends BaseActivity {

    private static final String TAG = "PlayActivity";

    /**
     * Device code from the intent's hwCode extra. It is the socket query value, the heartbeat
     * payload and the key for playlist, resolution and screen-info requests.
     */
    private String TOKEN;

    /**
     * Replaced on each resume by initSocketIO after closeSocketIO has detached the previous one.
     * It is read by the heartbeat task on the Timer thread and by the socket listener.
     */
    private Socket mSocket;
    /**
     * Event that onNewMessage listens on; closeSocketIO unregisters the listener by the same name.
     */
    private String SOCKETIO_EVENT = "TOUPING";
    /**
     * Event the heartbeat emits, with a JSON string body holding hwCode.
     */
    private static String HEART_EVENT = "THROB";

    /**
     * Heartbeat timer. A new one is created on each resume and cancelled in closeSocketIO.
     */
    private Timer heartTimer;

    private RecyclerView recyclerView;
    private CarouselAdapter carouselAdapter;
    /**
     * Filled asynchronously by loadScreenInfo and null until a successful reply arrives. For that
     * reason the menu's version line and the isSvip flag both check for null.
     */
    private ScreenInfo screenInfo;
    /**
     * App entry last handled by the apps branch of loadPlaylist, whatever its type. Socket message
     * 15 sends its custom event to this entry's mini-program id.
     */
    private Program lastAppProgram;

    /**
     * Carousel list rebuilt by each loadPlaylist call. startPlay hands it to the adapter, and the
     * status report for message 14 sends its size.
     */
    private List<Program> mainPrograms;

    /**
     * Static progress pair shown as [PRELOAD/TOTAL] by showLoadingProcess. startPreload resets
     * both, and PRELOAD rises only on successes, on the UI thread.
     */
    private static int PROGRAM_TOTAL_COUNT;
    private static int PROGRAM_PRELOAD_COUNT;

    /**
     * Set only in the apps branch. stopPlay takes non-null as the sign that a tagged fragment may
     * need removing.
     */
    private LiveFragment liveFragment = null;
    private WebFragment webFragment = null;
    /**
     * Current preload worker. startPreload stops its loop before a new list starts.
     */
    private ResourceLoadThread resourceLoadThread;

    /**
     * The popup and its view are built by the first showMenuWindow call and reused afterwards.
     */
    private PopupWindow menuWindow;
    private View menuView;
    private Button menuBtnExit, menuBtnConfig, menuBtnCancle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        Intent intent = getIntent();
        final String hwCode = intent.getStringExtra("hwCode");
        final String playlist = intent.getStringExtra("playlist");
        if (hwCode == null || "".equals(hwCode)
                || playlist == null || "".equals(playlist)) {
            ToastUtil.show(getApplicationContext(), "参数传递错误");
            LogUtil.error(TAG, getApplicationContext(), "load playlist error hwCode={},playlist={}", hwCode, playlist);
        }

        this.TOKEN = hwCode;
        this.recyclerView = findViewById(R.id.mainRecyclerView);
        this.recyclerView.setLayoutManager(new SimpleLinearLayoutManager(this));
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
            savedInstanceState.remove("android:fragments");
            LogUtil.info(TAG, "savedInstanceState remove key");
        }
        LogUtil.info(TAG, "onCreate Channel={} hwCode={} playlist={}", PackageUtil.getChannelName(PlayActivity.this), TOKEN, playlist);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The loading fragment goes up first and hides the carousel. It stays until preload
        // completes or a later call replaces its text or the container content.
        showLoading("节目正在加载");

        // The handler listener is registered before checkPermission and the socket, so replies and
        // messages they trigger find it in place. All of these steps repeat on every resume, and
        // the socket and heartbeat of an earlier resume are closed before new ones start.
        initListener();
        checkPermission();
        // Screen info is requested alongside the playlist, and nothing waits for it.
        loadScreenInfo(TOKEN);
        closeSocketIO();
        initSocketIO(TOKEN);
        sendOnlineNotify(TOKEN);

        MobclickAgent.onResume(this);

        LogUtil.info(TAG, "onResume");
    }

    /**
     * Creates the adapter once and reuses it. Each call gives the adapter the current mainPrograms
     * and sets it on the RecyclerView again. It is called from the delayed completion runnable in
     * loadResult, after hideLoading has made the view visible.
     */
    private void startPlay() {

        if (carouselAdapter == null) {
            carouselAdapter = new CarouselAdapter(this, recyclerView);
        }

        carouselAdapter.setPrograms(mainPrograms);
        recyclerView.setAdapter(carouselAdapter);
    }

    /**
     * Clears what is on screen before a new playlist is applied: it resets the carousel, removes
     * the tagged web and live fragments, and closes applets. Each removal runs
     * executePendingTransactions, so the fragment is gone before loadPlaylist adds to the same
     * container. An exception is printed and swallowed, which skips every step after the one that
     * threw.
     */
    private void stopPlay() {
        try {

            if (carouselAdapter != null) {
                carouselAdapter.resetAdapter();
            }

            if (webFragment != null) {
                // stop webview
                WebFragment oldWebFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag("webFragmentTAG");
                if (oldWebFragment != null) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.remove(oldWebFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            }

            if (liveFragment != null) {
                // stop video
                LiveFragment oldLiveFragment = (LiveFragment) getSupportFragmentManager().findFragmentByTag("liveFragmentTAG");
                if (oldLiveFragment != null) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.remove(oldLiveFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            }

            // Applets are closed whether or not the previous playlist started one.
            FinAppClient.INSTANCE.getAppletApiManager().closeApplets();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 读取本地播单
     */
    private void readPlayList() {
        try {
            final String playlist = getIntent().getStringExtra("playlist");
            org.json.JSONObject jsonPlaylist = new org.json.JSONObject(playlist);
            loadPlaylist(jsonPlaylist);
            LogUtil.info(TAG, "loadPlayList content={}", playlist);

        } catch (Exception e) {
            ApiUtil.loadPlayList(TOKEN);
            LogUtil.error(TAG, getApplicationContext(), e, "load playlist from intent json error");
        }
    }

    /**
     * 加载播单内容
     */
    private void loadPlaylist(org.json.JSONObject json) {
        if (json == null) {
            LogUtil.error(TAG, getApplicationContext(), "loadPlaylist json null");
            return;
        }

        try {

            // A new list on each call, so programs from an earlier playlist never carry over. If
            // none of the three keys is present, it stays empty and the no-content text is shown.
            mainPrograms = new ArrayList<>();

            if (json.has("main")) {
                org.json.JSONArray mainArray = json.optJSONArray("main");
                List<Program> l = Program.converJson2Program(mainArray);
                mainPrograms.addAll(l);
            } else if (json.has("apps")) {
                org.json.JSONArray appsArray = json.optJSONArray("apps");
                List<Program> l = Program.converJson2Program(appsArray);
                // The loop body ends in return, so only the first app entry is acted on. That path
                // also skips startPreload and the loading-text update below.
                for (Program program : l) {
                    // A transaction is begun for every entry but committed only for website and
                    // live types.
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    if (program.getType() == 3) {
                        // WEBSITE
                        webFragment = WebFragment.newInstance(program.getUrl(), program.getShowTime());
                        // replace removes every fragment in playContainer, the loading fragment
                        // included, so the page fills the container.
                        fragmentTransaction.replace(R.id.playContainer, webFragment, "webFragmentTAG");
                        fragmentTransaction.commitAllowingStateLoss();

                    } else if (program.getType() == 6) {
                        // Live
                        ToastUtil.show(getApplicationContext(), "即将进入直播");
                        liveFragment = LiveFragment.newInstance(program.getUrl());
                        fragmentTransaction.replace(R.id.playContainer, liveFragment, "liveFragmentTAG");
                        fragmentTransaction.commitAllowingStateLoss();

                    } else if (program.getType() == 8) {
                        // MiniApp
                        AppletSdkInit.init(getApplication(), new FinCallback<Object>() {

                            @Override
                            public void onSuccess(Object o) {
                                LogUtil.info(TAG, "FinAppClient init SUCCESS");
                                startApplet(program);
                            }

                            @Override
                            public void onError(int code, String msg) {
                                LogUtil.error(TAG, "FinAppClient init FAILED");
                            }

                            @Override
                            public void onProgress(int progress, String msg) {
                            }
                        });

                    }
                    this.lastAppProgram = program;
                    LogUtil.info(TAG, "Fullscreen program={}", program.toString());
                    return;
                }

            } else if (json.has("fileUrl")) {
                String fileUrl = json.optString("fileUrl", "");
                int fileType = json.optInt("fileType", 1);
                if (!"".equals(fileUrl)) {
                    Program p = new Program();
                    p.setUrl(fileUrl);
                    // fileType maps to the program type inversely. fileType 1, also the default
                    // when the key is absent, becomes type 2, which the preloader loads as an
                    // image; any other value becomes type 1, loaded as video. An empty fileUrl
                    // adds nothing.
                    p.setType(fileType == 1 ? 2 : 1);
                    p.setListType(1);
                    p.setShowTime(0L);
                    p.setHideTime(0L);
                    mainPrograms.add(p);
                }
            }

            // startPreload returns at once for an empty list, so no counter changes and the
            // no-content text below applies.
            startPreload(mainPrograms);

            if (mainPrograms.isEmpty()) {
                showLoading("暂无内容\n\n屏幕绑定成功，请通过「门店投屏」微信小程序进行配置");
            } else {
                showLoadingProcess();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, getApplicationContext(), e, "loadPlaylist json error " + json.toString());
        }
    }

    /**
     * 显示正在加载
     */
    private void showLoading(String text) {
        LoadingFragment oldFragment = (LoadingFragment) getSupportFragmentManager().findFragmentByTag("loadingFragmentTAG");
        if (oldFragment == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.playContainer, LoadingFragment.newInstance(text), "loadingFragmentTAG");
            fragmentTransaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();

        } else {
            oldFragment.setText(text);
        }

        if (recyclerView.getVisibility() != View.GONE) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * 隐藏正在加载
     */
    private void hideLoading() {
        LoadingFragment oldFragment = (LoadingFragment) getSupportFragmentManager().findFragmentByTag("loadingFragmentTAG");
        if (oldFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(oldFragment);
            fragmentTransaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }

        if (recyclerView.getVisibility() != View.VISIBLE) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: after 2 of 5 programs have preloaded, the loading text ends in [2/5].
     */
    private void showLoadingProcess() {
        showLoading("节目正在加载 [" + PROGRAM_PRELOAD_COUNT + "/" + PROGRAM_TOTAL_COUNT + "]");
    }

    /**
     * 处理实时消息
     */
    private void initListener() {

        // Captured at registration, so retries from this listener use the token value of that
        // moment.
        final String token = TOKEN;

        MellenorApplication.setOnHandlerListener(new MellenorApplication.HandlerListener() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1401:
                    case 1604:

                        try {
                            org.json.JSONObject respJson = (org.json.JSONObject) msg.obj;
                            if (respJson != null && respJson.optInt("code", 0) == 1) {
                                LogUtil.info(TAG, "MSG_PLAYLIST_LOAD_SUCC start initPlaylist json={}", respJson);

                                stopPlay();

                                // params is a JSON string inside the reply, hence the second
                                // parse. A missing key makes getString throw, which leads to the
                                // retry in the catch.
                                org.json.JSONObject params = new org.json.JSONObject(respJson.getString("params"));

                                loadPlaylist(params);
                            } else {
                                LogUtil.error(TAG, getApplicationContext(), "reload playlist error={}", msg.obj);
                                ApiUtil.loadPlayList(token);
                            }

                        } catch (Exception e) {
                            LogUtil.error(TAG, getApplicationContext(), e, "MSG_PLAYLIST_LOAD_SUCC error");
                            ApiUtil.loadPlayList(token);
                        }

                        break;

                    case 1803:
                        FinAppClient.INSTANCE.getAppletApiManager().closeApplets();
                        LogUtil.info(TAG, "FinClip close all applets");
                        break;

                    // After clearing applets the menu popup is opened, giving access to
                    // configuration or exit.
                    case 3003:
                        LogUtil.info(TAG, "Constants.MSG_APPLET_UNLOAD");
                        FinAppClient.INSTANCE.getAppletApiManager().clearApplets();
                        showMenuWindow(true);

                        break;
                    case 3004:
                        LogUtil.info(TAG, "Constants.MSG_APPLET_EXIT");
                        FinAppClient.INSTANCE.getAppletApiManager().clearApplets();
                        // finishAffinity finishes this activity and the ones below it in the same
                        // task.
                        finishAffinity();

                        break;
                    case 3001:

                        try {
                            // String.valueOf turns a null payload into the text null instead of
                            // throwing.
                            String msgTxt = String.valueOf(msg.obj);
                            // Any exception from building or showing the dialog is only logged.
                            new AlertDialog.Builder(PlayActivity.this)
                                    .setTitle(R.string.menu_prompt)
                                    .setMessage(msgTxt)
                                    .setPositiveButton(R.string.menu_ok, null)
                                    .create()
                                    .show();

                        } catch (Exception e) {
                            LogUtil.error(TAG, e, "MSG_SHOW_ALERT error={}", e.getMessage());
                        }

                        break;

                    case 2001:
                        // A null payload skips the orientation change.
                        Integer orientation = (Integer) msg.obj;
                        if (orientation != null) {

                            // The configured value is converted before use. It is stored under
                            // SCREEN_ORIENTATION_SETTING, applied, and followed by a resolution
                            // report.
                            int screenOrientation = DeviceUtil.getScreenOrientationByConfig(orientation);

                            LogUtil.info(TAG, "MSG_CHANGE_ORIENTATION orientation={}", screenOrientation);

                            SpUtil.set(getApplicationContext(), Constants.SCREEN_ORIENTATION_SETTING, String.valueOf(screenOrientation));
                            setRequestedOrientation(screenOrientation);
                            // updateResolution reads Constants.SCREEN_WIDTH and SCREEN_HEIGHT
                            // after resetScreenResolution has run.
                            resetScreenResolution();
                            ApiUtil.updateResolution(TOKEN,
                                    Constants.SCREEN_WIDTH,
                                    Constants.SCREEN_HEIGHT);
                        }
                        break;

                }
            }
        });
    }

    /**
     * 处理SocketIO消息
     */
    private void initSocketIO(final String token) {
        try {
            String url = "https://push.example:8388?deviceCode=" + token;
            mSocket = IO.socket(url);

            mSocket.on(SOCKETIO_EVENT, onNewMessage);
            mSocket.connect();

            // Remote debug logging over this socket starts at once when LogUtil.IS_DEBUG is set.
            // Socket messages 4 and 5 turn it on and off later.
            if (LogUtil.IS_DEBUG) {
                LogUtil.enableSendDebugInfo(mSocket);
            }

            LogUtil.info(TAG, "SocketIO init success " + SOCKETIO_EVENT + " token={}", token);
        } catch (Exception e) {
            ToastUtil.show(getApplicationContext(), "网络连接失败，请检查网络状况");
            LogUtil.error(TAG, getApplicationContext(), e, "MainActivity initSocketIO SoketIO connect error event={}", SOCKETIO_EVENT);
        }
    }

    // 在线通知
    private void sendOnlineNotify(final String token) {

        heartTimer = new Timer();

        heartTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (mSocket != null && mSocket.connected()) {
                    try {
                        org.json.JSONObject json = new org.json.JSONObject();
                        json.put("hwCode", token);
                        mSocket.emit(HEART_EVENT, json.toString());
                        LogUtil.info(TAG, "SocketIO sendOnlineNotify token={}", token);
                    } catch (Exception e) {
                        LogUtil.error(TAG, e, "sendOnlineNotify error token=" + token);
                    }
                } else {
                    LogUtil.error(TAG, getApplicationContext(), "sendOnlineNotify socket is null token=" + token);
                }
            }
        }, 5000, 50000L);
    }

    // 实时消息处理
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // A call with no arguments is ignored, final log included.
            if (args.length > 0) {
                final String msgType = SocketIOUtil.getType(args[0]);

                if ("1".equals(msgType)) {
                    // 播放
                    ApiUtil.loadPlayList(TOKEN);
                    LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_RELOAD =" + args[0].toString());

                } else if ("15".equals(msgType)) {
                    // 小程序内容更新
                    if (lastAppProgram != null) {

                        JSONObject parmas = new JSONObject();
                        parmas.put("name", "onAppletDataUpdate");
                        parmas.put("time", new Date().toString());

                        FinAppClient.INSTANCE.getAppletApiManager().sendCustomEvent(lastAppProgram.getMiniAppId(), parmas.toJSONString());
                        LogUtil.info(TAG, "SOCKETIO_MSG_APPLET_RELOAD sendCustomEvent params={}", parmas.toJSONString());
                    }

                } else if ("3".equals(msgType)) {
                    // 解绑
                    SpUtil.set(getApplicationContext(), SpUtil.TOKEN, "");
                    // The saved token and orientation are blanked before the socket closes and the
                    // launcher activity starts again. The relaunched app therefore finds both
                    // empty.
                    SpUtil.set(getApplicationContext(), Constants.SCREEN_ORIENTATION_SETTING, "");
                    LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_UNBIND =" + args[0].toString());
                    // Also cancels the heartbeat; this runs inside the very listener it detaches.
                    closeSocketIO();

                    // getLaunchIntentForPackage gives the app's own launcher intent. CLEAR_TOP
                    // removes activities above that one if it is already in the task.
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    finish();
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                } else if ("4".equals(msgType)) {
                    // 开启远程日志
                    LogUtil.enableSendDebugInfo(mSocket);

                    LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_ENABLE_DEBUG");

                } else if ("5".equals(msgType)) {
                    // 关闭远程日志
                    LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_DISABLE_DEBUG");

                    LogUtil.disableSendDebugInfo();

                } else if ("12".equals(msgType)) {
                    // 更改屏幕方向
                    LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_ROTATION orientation={}", SocketIOUtil.getParam(args[0]));

                    // parseInt throws NumberFormatException on a missing or non-numeric param. The
                    // exception leaves the listener before any setting is stored.
                    int orientation = Integer.parseInt(SocketIOUtil.getParam(args[0]));
                    orientation = DeviceUtil.getScreenOrientationByConfig(orientation);
                    SpUtil.set(getApplicationContext(), Constants.SCREEN_ORIENTATION_SETTING, String.valueOf(orientation));
                    setRequestedOrientation(orientation);
                    resetScreenResolution();
                    ApiUtil.updateResolution(TOKEN,
                            Constants.SCREEN_WIDTH,
                            Constants.SCREEN_HEIGHT);
                    // Unlike handler code 2001, this path also reloads the playlist after
                    // reporting the new resolution.
                    ApiUtil.loadPlayList(TOKEN);

                    LogUtil.info(TAG, "SOCKETIO_MSG_ROTATION orientation={},width={},height={}",
                            orientation,
                            Constants.SCREEN_WIDTH,
                            Constants.SCREEN_HEIGHT
                    );

                } else if ("8".equals(msgType)) {
                    // 弹通知
                    LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_MESSAGE message={}", SocketIOUtil.getParam(args[0]));

                    // Routed as message 3001 through the application handler, so the dialog is
                    // built by that case in initListener.
                    MellenorApplication.sendMessage(3001, 0L, SocketIOUtil.getParam(args[0]));

                } else if ("10".equals(msgType)) {
                    // 退出
                    LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_EXIT");

                    finishAffinity();

                } else if ("13".equals(msgType)) {
                    try {
                        LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_RESTART");

                        Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
                        int mPendingIntentId = 0;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, 0);
                        // RTC is wall-clock time and does not wake the device. The alarm fires 10
                        // ms ahead, so the system starts the launch intent shortly after
                        // finishAffinity closes the task.
                        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, mPendingIntent);
                        finishAffinity();

                    } catch (Exception e) {
                        LogUtil.error(TAG, e, "SocketIO onNewMessage SOCKETIO_MSG_RESTART error={}", e.getMessage());
                    }

                } else if ("14".equals(msgType)) {
                    LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_CHECK");

                    try {
                        // The report is emitted on the ANDROID_LOGS event only while connected.
                        // Otherwise nothing is sent or logged.
                        if (mSocket != null && mSocket.connected()) {

                            org.json.JSONObject info = new org.json.JSONObject();
                            info.put("Token", TOKEN);
                            info.put("DeviceId", DeviceUtil.getDeviceId(getApplicationContext()));
                            info.put("DeviceInfo", DeviceUtil.getBrand() + " - " + DeviceUtil.getModel());
                            info.put("ScreenOrientation", DeviceUtil.getScreenOrientation(getApplicationContext()));
                            info.put("ScreenWidth", Constants.SCREEN_WIDTH);
                            info.put("ScreenHeight", Constants.SCREEN_HEIGHT);

                            info.put("ClientVersion", PackageUtil.getVersionName(getApplicationContext()));
                            info.put("ClientChannel", PackageUtil.getChannelName(getApplicationContext()));
                            info.put("ClientTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                            // mainPrograms is null until a playlist has been applied, in which
                            // case 0 is reported.
                            info.put("Programs_Main", mainPrograms == null ? 0 : mainPrograms.size());

                            info.put("QbSdk.isTbsCoreInited()", QbSdk.isTbsCoreInited());
                            info.put("QbSdk.canLoadX5()", FinAppClient.INSTANCE.isX5InitFinished(PlayActivity.this));

                            mSocket.emit("ANDROID_LOGS", info.toString());
                            LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_CHECK Info={}", info.toString());
                        }
                    } catch (Exception e) {
                        LogUtil.error(TAG, e, "SocketIO onNewMessage SOCKETIO_MSG_CHECK error={}", e.getMessage());
                    }
                }

                // Runs after whichever branch ran, unless that branch threw.
                LogUtil.info(TAG, "msg={},len={},{},{}", args[0].toString(), args.length, SocketIOUtil.getType(args[0]), SocketIOUtil.getParam(args[0]));
            }
        }
    };

    /**
     * 菜单键或返回键切换菜单显示
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isMenuWindowShow = (menuWindow != null && menuWindow.isShowing());
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
            showMenuWindow(!isMenuWindowShow);
        }
        return false;
    }

    /**
     * 读取屏幕信息配置
     */
    private void loadScreenInfo(final String token) {

        ApiUtil.getScreenInfoFromClient(token, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(Call call, Object response) {

                try {
                    LogUtil.info(TAG, "getScreenInfoFromClient response:" + response);
                    org.json.JSONObject jsonResponse = (org.json.JSONObject) response;

                    if (jsonResponse != null && jsonResponse.optInt("code", 0) == 1) {
                        if (jsonResponse.has("params")) {
                            org.json.JSONObject jsonScreenInfo = jsonResponse.getJSONObject("params");
                            screenInfo = JSON.parseObject(jsonScreenInfo.toString(), ScreenInfo.class);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.error(TAG, e, "getScreenInfoFromClient failed hwCode=" + token);
                }

            }
        });
    }

    /**
     * 显示菜单
     */
    private void showMenuWindow(boolean isShow) {
        if (menuView == null) {
            menuView = getLayoutInflater().inflate(R.layout.window_menu, null);
            menuWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            menuWindow.setFocusable(true);
            menuWindow.setOutsideTouchable(false);

            menuBtnConfig = menuView.findViewById(R.id.menuBtnConfig);
            menuBtnExit = menuView.findViewById(R.id.menuBtnExit);
            menuBtnCancle = menuView.findViewById(R.id.menuBtnCancle);

            Button[] buttons = {menuBtnConfig, menuBtnExit, menuBtnCancle};
            for (Button button : buttons) {
                button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        setMenuButtonStyle(v, hasFocus);
                    }
                });

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        setMenuButtonStyle(view, true);

                        switch (view.getId()) {
                            case R.id.menuBtnConfig:
                                // getUserSvip returns a boxed value, hence the null check before
                                // unboxing. isSvip stays false until screenInfo has loaded with a
                                // value.
                                boolean isSvip = false;
                                if (screenInfo != null && screenInfo.getUserSvip() != null) {
                                    isSvip = screenInfo.getUserSvip();
                                }
                                Intent intent = new Intent(PlayActivity.this, ConfigActivity.class);
                                intent.putExtra("TOKEN", TOKEN);
                                intent.putExtra("isSvip", isSvip);

                                LogUtil.info(TAG, "goConfig isSvip={}", isSvip);
                                startActivity(intent);

                                // The player is finished rather than left under ConfigActivity.
                                finish();
                                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                break;
                            case R.id.menuBtnCancle:
                                showMenuWindow(false);
                                break;
                            case R.id.menuBtnExit:
                                finishAffinity();
                                break;
                        }

                    }
                });
            }
        }

        if (isShow) {

            // screenInfo is still null if the menu opens before the screen-info reply, and then
            // only the client version is shown.
            TextView txtVersion = menuView.findViewById(R.id.menuTxtVersion);
            if (screenInfo != null) {
                txtVersion.setText("编号:" + screenInfo.getScreenUniqueId()
                        + " | 客户端:" + PackageUtil.getVersionName(getApplicationContext())
                );
            } else {
                txtVersion.setText("客户端:" + PackageUtil.getVersionName(getApplicationContext()));
            }

            menuWindow.showAtLocation(menuView, Gravity.BOTTOM, 0, 0);

            // Exit takes focus by default, so the first key press after opening acts on it.
            menuBtnExit.requestFocus();
            setMenuButtonStyle(menuBtnExit, true);
        } else {
            // dismiss on a popup that is not showing returns without doing anything.
            menuWindow.dismiss();
        }

    }

    /**
     * 选中菜单效果
     */
    private void setMenuButtonStyle(View view, boolean hasFocus) {
        Button[] buttons = {menuBtnConfig, menuBtnExit, menuBtnCancle};
        for (Button button : buttons) {
            if (button.getId() == view.getId() && hasFocus) {
                button.requestFocus();
                button.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_navigation));
                button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            } else {
                button.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_navigation_cancle));
                button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorMainRed));
            }
        }
    }

    /**
     * 启动小程序
     */
    private void startApplet(final Program program) {

        Map<String, String> map = new HashMap<>();
        if (program.getUrl() != null && !"".equals(program.getUrl())) {
            map.put("path", program.getUrl());
        }

        if (program.getText() != null && !"".equals(program.getText())) {
            map.put("query", program.getText());
        }

        LogUtil.info(TAG, "startApplet appId:{} path:{} query:{} map:{}",
                program.getMiniAppId(), program.getUrl(), program.getText(), map);

        FinAppClient.INSTANCE.getExtensionApiManager().registerApi(new AppletCallback());
        FinAppClient.INSTANCE.getAppletApiManager().setActivityTransitionAnim(FadeInAnim.INSTANCE);
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(
                this,
                IFinAppletRequest.Companion
                        .fromAppId(
                                program.getMiniAppId()
                        )
                        .setStartParams(map)
                        .setProcessMode(IFinAppletRequest.ProcessMode.SINGLE)
                        .setTaskMode(IFinAppletRequest.TaskMode.SINGLE),
                new FinCallback<String>() {

                    @Override
                    public void onSuccess(String s) {
                        LogUtil.info(TAG, "startApplet SUCCESS appId={}", program.getMiniAppId());
                    }

                    @Override
                    public void onError(int code, String msg) {
                        LogUtil.error(TAG, "startApplet ERROR appId={}", program.getMiniAppId());
                        showLoading("程序初始化失败，请重新启动应用，如有问题请联系客服");
                    }

                    @Override
                    public void onProgress(int progress, String msg) {
                        LogUtil.info(TAG, "startApplet process {} - {}", progress, msg);
                    }
                });

    }

    /**
     * 预加载节目资源
     */
    private void startPreload(List<Program> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        if (resourceLoadThread != null) {
            resourceLoadThread.stopRunning();
        }

        PROGRAM_PRELOAD_COUNT = 0;
        PROGRAM_TOTAL_COUNT = list.size();
        resourceLoadThread = new ResourceLoadThread(this, list);
        resourceLoadThread.start();

        LogUtil.info(TAG, "startPreload total={}", PROGRAM_TOTAL_COUNT);

    }

    /**
     * 后台预加载节目资源，失败时重试
     */
    class ResourceLoadThread extends Thread {
        /**
         * Cleared by stopRunning and volatile, so the loop sees a change made on another thread.
         * It only stops new loads from starting: loads already started still report to loadResult
         * on this object.
         */
        private volatile boolean isRunning = true;
        /**
         * Counts programs that are finished, whether by success or by three failed attempts. The
         * check after each counted result fires the completion runnable when this equals
         * PRELOAD_TASK_TOTAL.
         */
        private int PRELOAD_TASK_DONE = 0;
        private int PRELOAD_TASK_TOTAL = 0;
        /**
         * The activity, passed to Glide.with.
         */
        private Context context;
        private List<Program> list;

        public ResourceLoadThread(Context context, List<Program> list) {
            this.context = context;
            this.list = list;
            this.PRELOAD_TASK_TOTAL = list.size();
        }

        @Override
        public void run() {

            if (this.list == null || this.list.isEmpty()) {
                return;
            }

            LogUtil.info(TAG, "Start Preload program total={}", PRELOAD_TASK_TOTAL);

            for (Program p : this.list) {

                if (!isRunning) {
                    return;
                }

                // A load that completes at once, from cache, buffering or an unknown type, runs
                // loadResult on this thread before the next program starts.
                loadResource(p);
            }
        }

        /**
         * Called from the preload thread, Glide callbacks and HTTP callbacks, one at a time so no
         * count is lost. A success is counted twice: PRELOAD_TASK_DONE here, and
         * PROGRAM_PRELOAD_COUNT on the UI thread for the progress text. A failure is retried until
         * getPreloadCount reaches 3, so there are three attempts in all, and only then does it count
         * toward PRELOAD_TASK_DONE. Example: with 5 programs where one fails all three attempts, the
         * text ends at [4/5] and completion still fires once DONE reaches 5.
         */
        public synchronized void loadResult(final Program program, boolean isSuccess) {
            if (isSuccess) {
                PRELOAD_TASK_DONE++;
                // The visible counter is raised on the UI thread because showLoadingProcess
                // changes fragments and views.
                PlayActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PROGRAM_PRELOAD_COUNT++;
                        showLoadingProcess();

                        LogUtil.info(TAG, "Preload Process {}/{}/{}",
                                PROGRAM_PRELOAD_COUNT,
                                PRELOAD_TASK_DONE,
                                PRELOAD_TASK_TOTAL);
                    }
                });
            } else {
                // A null count is treated as no earlier failures.
                program.setPreloadCount(program.getPreloadCount() == null ? 1 : (program.getPreloadCount() + 1));
                if (program.getPreloadCount() < 3) {
                    // The retry runs inside this synchronized call, and a failure that reports at
                    // once recurses into loadResult. Java monitors are reentrant, so this does not
                    // block.
                    loadResource(program);
                    return;
                } else {
                    PRELOAD_TASK_DONE++;
                }
            }

            // Reached after successes and final failures only; a retry returns early above.
            if (PRELOAD_TASK_DONE == PRELOAD_TASK_TOTAL) {
                LogUtil.info(TAG, "Preload Process success={} total={} COMPLETE", PROGRAM_PRELOAD_COUNT, PRELOAD_TASK_TOTAL);

                //hide loading
                MellenorApplication.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        startPlay();
                    }
                }, 1500);
            }
        }

        /**
         * Resolves the program's url against a fixed base and picks a method by type. Type 1 is
         * counted at once if the proxy cache has it or buffered play is allowed; otherwise a
         * stream is opened through the caching proxy and its boolean result reported. Types 2 and
         * 4 are preloaded by Glide at screen size, and other types count as successes at once. An
         * exception reports a failure, which leads to a retry.
         */
        public void loadResource(final Program program) {
            try {
                String url = "http://cdn.example/" + program.getUrl();
                if (program.getType() == 1) {
                    HttpProxyCacheServer proxy = MellenorApplication.getProxy();
                    if (proxy.isCached(url)) {
                        LogUtil.info(TAG, "Preload Video SUCCESS url={} from cached", url);
                        loadResult(program, true);

                    } else if (Constants.ALLOW_PLAY_WITH_BUFFING) {
                        LogUtil.info(TAG, "Preload Video SUCCESS url={} with buffing", url);
                        loadResult(program, true);

                    } else {
                        // Opening the proxy URL routes the download through HttpProxyCacheServer.
                        // The callback's response is cast to boolean.
                        HttpUtil.openStreamAsync(proxy.getProxyUrl(url), new HttpUtil.onResponse() {
                            @Override
                            public void handleResponse(Call call, Object response) {
                                if ((boolean) response) {
                                    LogUtil.info(TAG, "Preload Video SUCCESS url={}", url);
                                    loadResult(program, true);
                                } else {
                                    LogUtil.info(TAG, "Preload Video ERROR url={}", url);
                                    loadResult(program, false);
                                }
                            }
                        }, null);
                    }
                } else if (program.getType() == 2 || program.getType() == 4) {
                    RequestOptions options = GlideUtil.createRequestOptions(Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    Glide.with(context)
                            .load(url)
                            .apply(options)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    LogUtil.error(TAG, e, "Preload Image ERROR url={}", url);
                                    loadResult(program, false);
                                    // Returning false from both callbacks leaves Glide's own
                                    // handling in place; the listener only reports results.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    LogUtil.info(TAG, "Preload Image SUCCESS url={}", url);
                                    loadResult(program, true);
                                    return false;
                                }
                            })
                            .preload();
                } else {
                    LogUtil.info(TAG, "Preload Other SUCCESS program={}", program.toString());
                    loadResult(program, true);
                }

            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error(TAG, "loadResource ERROR unexpected program={}", program.toString());
                loadResult(program, false);
            }
        }

        /**
         * Clears the flag and interrupts this thread. Loads already handed to Glide or HTTP are
         * not cancelled by this.
         */
        public void stopRunning() {
            isRunning = false;
            try {
                this.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 检查权限并读取内容
     */
    private void checkPermission() {
        int permission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );

        if (permission != PackageManager.PERMISSION_GRANTED) {

            new AlertDialog.Builder(PlayActivity.this)
                    .setTitle("提示")
                    .setMessage("为了更流畅的播放投屏内容，请允许使用本地存储进行缓存。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(
                                    PlayActivity.this,
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    },
                                    127
                            );
                        }
                    })
                    .create()
                    .show();

            return;
        }

        LogUtil.info(TAG, "checkPermission SUCCESS");
        readPlayList();

    }

    // 处理权限申请回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtil.info(TAG, "onRequestPermissionsResult requestCode={}", requestCode);

        if (requestCode == 127 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {

            new AlertDialog.Builder(PlayActivity.this)
                    .setTitle("提示")
                    .setMessage("不使用本地存储会导致内容播放不流畅且占用网络带宽，是否重新授权？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            LogUtil.info(TAG, "onRequestPermissionsResult Confirm");
                            ActivityCompat.requestPermissions(
                                    PlayActivity.this,
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    },
                                    127
                            );
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            LogUtil.info(TAG, "onRequestPermissionsResult Cancle");
                            readPlayList();
                        }
                    })
                    .create()
                    .show();
        } else {
            LogUtil.info(TAG, "onRequestPermissionsResult SUCCESS");
            readPlayList();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        LogUtil.info(TAG, "onPause token={}", TOKEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        closeSocketIO();

        if (menuWindow != null && menuWindow.isShowing()) {
            menuWindow.dismiss();
        }

        MellenorApplication.getHandler().removeCallbacksAndMessages(null);

        LogUtil.info(TAG, "onDestroy token={}", TOKEN);
    }

    /**
     * Works with no socket or timer yet. The listener is detached before disconnecting, so later
     * events do not reach this activity, and the heartbeat timer is cancelled. Both fields keep
     * their references; a cancelled Timer cannot be scheduled again, which is why sendOnlineNotify
     * creates a new one.
     */
    private void closeSocketIO() {
        if (mSocket != null) {
            try {
                mSocket.off(SOCKETIO_EVENT, onNewMessage);

                // Also while it is still connecting, so it stops trying.
                mSocket.disconnect();

                LogUtil.info(TAG, "SocketIO " + SOCKETIO_EVENT + " disconnect");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (heartTimer != null) {
            heartTimer.cancel();
        }
    }
}
