/*
 * Plays a server-assigned playlist full screen on a display device, and takes remote commands over
 * a Socket.IO connection keyed by the hwCode token. On each resume it shows a loading fragment,
 * binds the application handler listener, checks storage permission and then reads the playlist
 * JSON from the launching intent, asking the server through ApiUtil when that fails. It opens the
 * socket and starts a heartbeat timer. A "main" list is preloaded by ResourceLoadThread while the
 * loading fragment shows progress; handler message 1601 then rotates image, video and web
 * fragments through playNextProgram and showMain, which share mainPrograms, playInfo,
 * lastMainProgram and the fragment fields. An "apps" entry instead shows a single web, live or
 * applet program.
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
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import com.mellenor.tplayer.activity.views.fragments.ImageFragment;
import com.mellenor.tplayer.activity.views.fragments.LiveFragment;
import com.mellenor.tplayer.activity.views.fragments.VideoFragment;
import com.mellenor.tplayer.activity.views.fragments.WebFragment;
import com.mellenor.tplayer.activity.views.fragments.sys.LoadingFragment;
import com.mellenor.tplayer.components.Constants;
import com.mellenor.tplayer.components.finclip.AppletSdkInit;
import com.mellenor.tplayer.components.finclip.api.AppletCallback;
import com.mellenor.tplayer.components.model.Program;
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
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    /**
     * Static, so the counts belong to the class rather than to one activity instance; startPreload
     * resets both, and the preload thread's UI-thread callback raises the first one for each
     * successful load.
     */
    private static int PROGRAM_PRELOAD_COUNT = 0;
    private static int PROGRAM_TOTAL_COUNT = 0;
    /**
     * Socket.IO event name the heartbeat timer emits, with a payload of {"hwCode": token}.
     */
    private static String HEART_EVENT = "THROB";
    /**
     * Set once in onCreate from the hwCode extra; used as the device code in the socket URL, in
     * the heartbeat payload and in every ApiUtil call.
     */
    private String TOKEN;
    private Timer heartTimer;//发送心跳到服务端
    private Socket mSocket;//长连接

    /**
     * Rebuilt from scratch by each loadPlaylist call; playNextProgram indexes into it with the
     * position kept in playInfo.
     */
    private List<Program> mainPrograms;
    private ImageFragment imageFragment;
    private VideoFragment videoFragment;
    private WebFragment webFragment;
    /**
     * Only the latest preload thread is kept; startPreload stops the previous one before replacing
     * it.
     */
    private ResourceLoadThread resourceLoadThread;

    /**
     * showMain compares this program's URL with the new one to decide whether to replace the
     * fragment or keep the one on screen; loadPlaylist resets it to null.
     */
    private Program lastMainProgram;//上一次主显区域的播放内容
    /**
     * Set for every entry taken from "apps", whatever its type; socket message type 15 reads its
     * mini app id.
     */
    private Program lastAppProgram;//上次一APP打开的内容

    /**
     * Maps a show type to the index of the next program to play; a missing key means index 0, and
     * the preload completion runnable clears it so each new list starts at its first item.
     */
    private Map<Integer,Integer> playInfo = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //region 加载播放列表
        Intent intent = getIntent();
        String hwCode = intent.getStringExtra("hwCode");
        String playlist = intent.getStringExtra("playlist");
        // The check only toasts and logs; onCreate carries on and TOKEN takes whatever value the
        // extra held, null included.
        if(hwCode == null || "".equals(hwCode) || playlist == null || "".equals(playlist)){
            ToastUtil.show(getApplicationContext(),"参数传递错误");
            LogUtil.error(TAG,getApplicationContext(),"load playlist error hwCode={},playlist={}",hwCode,playlist);
        }
        TOKEN = hwCode;
        //不恢复已保存的Fragment状态
        if(savedInstanceState != null){
            // Removing the keys under which the framework and the support library save fragment
            // state stops old fragments from being recreated on restore, so the container is
            // rebuilt from the playlist alone.
            savedInstanceState.remove("android:support:fragments");
            savedInstanceState.remove("android:fragments");
            LogUtil.info(TAG,"savedInstanceState remove key");
        }
        LogUtil.info(TAG,"onCreate Channel={} hwCode={} playlist={}", PackageUtil.getChannelName(this),TOKEN,playlist);
        //endregion
    }

    @Override
    protected void onResume() {
        super.onResume();

        //region 初始化，lsiteners,socketio
        showLoading("节目正在加载");
        // Hands the application handler a listener that calls back into this instance, so it is
        // set again on every resume.
        initListener();
        // When storage permission is already granted this reads the playlist at once; otherwise
        // readPlayList runs from onRequestPermissionsResult after the user answers.
        checkPermission();//内部加载播放列表
        // The socket and heartbeat of an earlier resume are closed before new ones start.
        closeSocketIO();
        initSocketIO(TOKEN);
        // The heartbeat's first run is delayed 5 seconds, which gives the connect started just
        // above time to finish.
        sendOnlineNotify(TOKEN);
        //endregion

        MobclickAgent.onResume(this);
        LogUtil.info(TAG,"onResume");
    }

    /**
     * 读播放列表
     */
    private void readPlayList(){
        try {
            // A null or malformed extra throws from the JSONObject constructor and lands in the
            // catch, which asks the server for the playlist instead. Exceptions inside
            // loadPlaylist are caught there, so this fallback covers only parsing.
            String playlist = getIntent().getStringExtra("playlist");
            org.json.JSONObject json = new org.json.JSONObject(playlist);
            loadPlaylist(json);
            LogUtil.info(TAG,"loadPlayList content={}",playlist);
        } catch (Exception e) {
            ApiUtil.loadPlayList(TOKEN);
            LogUtil.error(TAG,getApplicationContext(),e,"load playlist from intent json error");
        }
    }

    /**
     * 根据json格式播放节目
     * @param json
     */
    private void loadPlaylist(org.json.JSONObject json){
        // A null argument is only logged; the screen keeps its current content.
        if(json == null){
            LogUtil.error(TAG,getApplicationContext(),"loadPlaylist json null");
            return ;
        }
        try {
            // Clearing these forces showMain to build new fragments for the first item of the new
            // list. The image and video checks find a null fragment, and the web check finds a
            // null lastMainProgram.
            lastMainProgram = null;
            imageFragment = null;
            videoFragment = null;
            // A 1601 queued for the old list would play its next index in this one.
            MellenorApplication.getHandler().removeMessages(1601);
            // The keys are tested in the order main, apps, fileUrl, and only the first one present
            // is used.
            mainPrograms = new ArrayList<>();
            if(json.has("main")){
                mainPrograms.addAll(Program.converJson2Program(json.optJSONArray("main")));
            }else if(json.has("apps")){//全屏应用
                // Only the first app entry is handled, because the loop returns after it. That
                // path also skips preloading, so the progress counters are not touched. Type 3
                // opens a web fragment and type 6 a live fragment; type 8 starts an applet. For
                // any other type the transaction is begun but never committed.
                List<Program> apps = Program.converJson2Program(json.optJSONArray("apps"));
                for (Program program : apps){
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    if(program.getType() == 3){
                        ToastUtil.show(getApplicationContext(),"正在加载内容");
                        webFragment = WebFragment.newInstance(program.getUrl(),program.getShowTime());
                        fragmentTransaction.replace(R.id.container,webFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }else if(program.getType() == 6){
                        ToastUtil.show(getApplicationContext(),"即将进入直播");
                        LiveFragment liveFragment = LiveFragment.newInstance(program.getUrl());
                        fragmentTransaction.replace(R.id.container,liveFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }else if(program.getType() == 8){
                        // SDK initialisation is asynchronous; the applet starts only in onSuccess,
                        // and on failure the error is just logged while the loading view stays on
                        // screen.
                        AppletSdkInit.init(getApplication(), new FinCallback<Object>() {
                            @Override
                            public void onSuccess(@Nullable Object o) {
                                LogUtil.info(TAG,"FinAppClient init SUCCESS");
                                startApplet(program);
                            }

                            @Override
                            public void onProgress(int i, @Nullable String s) {

                            }

                            @Override
                            public void onError(int i, @Nullable String s) {
                                LogUtil.error(TAG,"FinAppClient init FAILED");
                            }
                        });
                    }
                    lastAppProgram = program;
                    LogUtil.info(TAG,"Fullscreen program={}",program.toString());
                    return;
                }
            }else if(json.has("fileUrl")){
                // A single file becomes a one-item main list. A fileType of 1, which is also the
                // default when the key is missing, maps to program type 2, which showMain renders
                // as an image. Any other fileType maps to type 1, a video. For example fileType 2
                // gives type 1 and a VideoFragment.
                String url = json.optString("fileUrl","");
                int fileType = json.optInt("fileType",1);
                if(!"".equals(url)){
                    Program program = new Program();
                    program.setUrl(url);
                    program.setType(fileType == 1 ? 2 : 1);
                    program.setListType(1);
                    program.setShowTime(0L);
                    program.setHideTime(0L);
                    mainPrograms.add(program);
                }
            }

            /*******************开始预加载****************************/
            startPreload(mainPrograms);
            /*******************开始预加载****************************/

            if (mainPrograms.isEmpty()) {
                showLoading("暂无内容\n\n您已成功绑定屏幕，请通过门店投屏微信小程序进行配置\n\nhttps://www.player.example");
            }else{
                // Counters were just reset by startPreload, so this first shows "[0/N]" with N the
                // list size.
                showLoadingProcess();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG,getApplicationContext(),e,"loadPlaylist json error "+json.toString());
        }
    }

    /**
     * 显示loading
     * @param text
     */
    private void showLoading(String text) {
        // The loading fragment is found by tag and only its text changes when it already exists.
        // executePendingTransactions runs the add at once, so a call right after this one finds it
        // by tag instead of adding a second copy.
        FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingFragment fragment = (LoadingFragment) fragmentManager.findFragmentByTag("loadingFragmentTAG");
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, LoadingFragment.newInstance(text), "loadingFragmentTAG");
            fragmentTransaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        } else {
            fragment.setText(text);
        }
    }

    /**
     * 隐藏loading
     */
    private void hideLoading() {
        // Removal is also executed at once, so a showLoading that follows will not find the
        // fragment that is on its way out.
        FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingFragment fragment = (LoadingFragment) fragmentManager.findFragmentByTag("loadingFragmentTAG");
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * 显示加载比例
     */
    private void showLoadingProcess(){
        // With 2 of 5 programs preloaded the text reads "[2/5]".
        showLoading("节目正在加载 ["+PROGRAM_PRELOAD_COUNT+"/"+PROGRAM_TOTAL_COUNT+"]");
    }

    /**
     * 根据播放类型播放
     * @param showType
     */
    private void playNextProgram(int showType){
        // A show type with no stored position starts at 0. Only show type 1 has a branch, so the
        // calls for 1602 and 1603 with types 2 and 3 only log.
        int pos = this.playInfo.containsKey(showType) ? this.playInfo.get(showType) : 0;
        LogUtil.info(TAG,"playNextProgram showType={},pos={}",showType,pos);
        if(showType == 1){
            if(this.mainPrograms.isEmpty()){
                showLoading("暂无内容\n\n请通过门店投屏微信小程序进行配置\n\nhttps://www.player.example");
            }else{
                Program p = this.mainPrograms.get(pos);
                // The position is advanced before the program is shown and wraps to 0 after the
                // last item. For example, with 3 programs and pos 2, index 2 plays and 0 is
                // stored.
                playInfo.put(showType,(pos+1) == this.mainPrograms.size() ? 0 : pos + 1);
                this.showMain(p);
            }
        }
    }

    /**
     * 播放
     * @param program
     */
    private void showMain(Program program){
        // Each call begins one transaction. Types 2, 1 and 3 mean image, video and web; any other
        // type commits nothing, yet it still becomes lastMainProgram.
        LogUtil.info(TAG,"Start program showMain {}",program.toString());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(program.getType() == 2){
            // A new fragment is made only when there is none or the URL differs from the last
            // program. With a one-image list the first call creates it and later calls keep it. If
            // lastMainProgram is null but a fragment exists, the fragment is kept.
            if(this.imageFragment == null || (this.lastMainProgram != null && !this.lastMainProgram.getUrl().equals(program.getUrl()))){
                // The relative program URL gets the same CDN prefix that loadResource uses, so
                // playback asks for the resource that was preloaded.
                imageFragment = ImageFragment.newInstance("http://cdn.player.example/" + program.getUrl(),program.getShowTime(),program.getImageFullScreen());
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.container,imageFragment);
                transaction.commitAllowingStateLoss();
                LogUtil.info(TAG,"Show imageFragment1 start program={}",program.toString());
            }else{
                LogUtil.info(TAG,"Show imageFragment2 start program={}",program.toString());
            }
        }else if(program.getType() == 1){
            if(this.videoFragment == null || (this.lastMainProgram != null && !this.lastMainProgram.getUrl().equals(program.getUrl()))){
                videoFragment = VideoFragment.newInstance("http://cdn.player.example/"+program.getUrl());
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.container,videoFragment);
                transaction.commitAllowingStateLoss();
                LogUtil.info(TAG,"Show videoFragment1 start program={}",program.toString());
            }else{
                // For the same video URL the existing fragment is told to resume instead of being
                // replaced.
                videoFragment.resumePlay();
                LogUtil.info(TAG,"Show videoFragment2 start program={}",program.toString());
            }
        }else if(program.getType() == 3){
            // Web programs are compared only with lastMainProgram; the webFragment field plays no
            // part in the decision.
            if(this.lastMainProgram == null || !this.lastMainProgram.getUrl().equals(program.getUrl())){
                webFragment = WebFragment.newInstance(program.getUrl(),program.getShowTime());
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.container,webFragment);
                transaction.commitAllowingStateLoss();
                LogUtil.info(TAG,"webFragment start program={}",program.toString());
            }else{
                // When the website is unchanged nothing is reloaded. The method posts 1601 with
                // the program's showTime itself, so the rotation goes on, and returns before
                // lastMainProgram is written, which already holds this URL.
                MellenorApplication.sendMessage(1601,program.getShowTime());
                LogUtil.info(TAG,"Show webFragment website same without refresh "+program.getUrl());
                return;
            }
        }
        // Kept so the next showMain call can compare URLs.
        this.lastMainProgram = program;
    }

    /**
     * 监听事件
     */
    private void initListener() {
        // The token is captured when the listener is made, so the handler code keeps the value
        // TOKEN had at that resume.
        final String token = TOKEN;
        MellenorApplication.setOnHandlerListener(new MellenorApplication.HandlerListener() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1601://播放主显区域
                        playNextProgram(1);
                        break;
                    case 1401://播放列表加载成功
                        try {
                            //清除所有画面
                            imageFragment = null;
                            videoFragment = null;
                            final org.json.JSONObject json = (org.json.JSONObject) msg.obj;
                            // A code of 1 marks success. Applets are closed first through 1803,
                            // then the "params" string is parsed as the new playlist. Any other
                            // code, or a parse error, asks the server again.
                            if (json != null && json.optInt("code",0) == 1) {
                                MellenorApplication.sendMessage(1803);
                                LogUtil.info(TAG, "MSG_PLAYLIST_LOAD_SUCC start initPlaylist json={}" , json);
                                loadPlaylist(new org.json.JSONObject(json.getString("params")));
                            } else {
                                LogUtil.error(TAG, getApplicationContext(),"reload playlist error={}", msg.obj);
                                ApiUtil.loadPlayList(token);
                            }
                        } catch (Exception e) {
                            LogUtil.error(TAG, getApplicationContext(), e, "MSG_PLAYLIST_LOAD_SUCC error");
                            ApiUtil.loadPlayList(token);
                        }
                        break;
                    case 3004://小程序退出
                        LogUtil.info(TAG,"Constants.MSG_APPLET_EXIT");
                        // Clears the applets, then finishAffinity closes this activity and those
                        // below it in the same task.
                        FinAppClient.INSTANCE.getAppletApiManager().clearApplets();
                        finishAffinity();
                        break;
                    case 3003://小程序卸载
                        LogUtil.info(TAG,"Constants.MSG_APPLET_UNLOAD");
                        FinAppClient.INSTANCE.getAppletApiManager().clearApplets();
                        showMenuDialog();
                        break;
                    case 3001://显示提示框
                        try {
                            // String.valueOf turns a null object into the text "null", so the
                            // dialog still opens.
                            String str = String.valueOf(msg.obj);
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.menu_prompt)
                                    .setMessage(str)
                                    .setPositiveButton(R.string.menu_ok, null)
                                    .create().show();
                        }catch (Exception e){
                            LogUtil.error(TAG,e,"MSG_SHOW_ALERT error={}",e.getMessage());
                        }
                        break;
                    case 2001://切换横竖屏
                        // The object must be an Integer orientation config; null is ignored.
                        Integer ori = (Integer) msg.obj;
                        if(ori != null){
                            // The steps are: map the config to an Activity orientation, save it,
                            // apply it, recompute the screen size, then report the width and
                            // height. Socket message 12 does the same and also reloads the
                            // playlist.
                            int orientation = DeviceUtil.getScreenOrientationByConfig(ori);
                            LogUtil.info(TAG,"MSG_CHANGE_ORIENTATION orientation={}",orientation);
                            SpUtil.set(getApplicationContext(), Constants.SCREEN_ORIENTATION_SETTING, String.valueOf(orientation));
                            //设置横竖屏
                            setRequestedOrientation(orientation);
                            resetScreenResolution();
                            ApiUtil.updateResolution(TOKEN, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                        }
                        break;
                    case 1803://关闭所有小程序
                        // Unlike the clearApplets call used on exit and unload, this only closes
                        // the running applets.
                        FinAppClient.INSTANCE.getAppletApiManager().closeApplets();
                        LogUtil.info(TAG,"FinClip close all applets");
                        break;
                    case 1602:
                        playNextProgram(2);
                        break;
                    case 1603:
                        playNextProgram(3);
                        break;
                }
            }
        });
    }

    /**
     * Event the listener is registered for in initSocketIO and removed from in closeSocketIO.
     */
    private String SOCKETIO_EVENT = "TOUPING";
    /**
     * 初始化SocketIO
     *
     * @param token
     */
    private void initSocketIO(String token) {
        try {
            // The device code travels in the query string. IO.socket throws for a malformed URI,
            // which the catch reports with a toast; connect() returns before the connection is
            // made.
            mSocket = IO.socket("https://www.player.example:8388?deviceCode="+token);
            mSocket.on(SOCKETIO_EVENT, onNewMessage);
            mSocket.connect();
            if(LogUtil.IS_DEBUG){
                // In debug builds LogUtil is given the socket to send debug information over.
                LogUtil.enableSendDebugInfo(mSocket);
            }
            LogUtil.info(TAG,"SocketIO init success TOUPING token={}",token);
        } catch (Exception e) {
            ToastUtil.show(getApplicationContext(), "网络连接失败，请检查网络状况");
            LogUtil.error(TAG, getApplicationContext(), e, "MainActivity initSocketIO SoketIO connect error event={}",SOCKETIO_EVENT);
        }
    }

    /**
     * 发送给服务器已经上线了
     *
     * @param token id
     */
    private void sendOnlineNotify(final String token) {
        // Delay 5000 ms, period 50000 ms, on the Timer's own thread rather than the UI thread. The
        // mSocket field is read on each run, so after a re-init it uses the current socket.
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
                    }catch (Exception e){
                        LogUtil.error(TAG,e,"sendOnlineNotify error token="+token);
                    }
                }else{
                    // While the socket is missing or disconnected, this error is logged once every
                    // period.
                    LogUtil.error(TAG,getApplicationContext(),"sendOnlineNotify socket is null token="+token);
                }
            }
        }, 5 * 1000, 50 * 1000);
    }

    /**
     * 键盘监听
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and menu both open the menu dialog. super is not called, and false is returned for
        // every key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU)) {
            showMenuDialog();
        }
        return false;
    }

    /**
     * 显示菜单对话框
     */
    private void showMenuDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.menu_prompt)
                .setMessage(R.string.menu_next);

        // The neutral button ends the task's activities through finishAffinity; the negative one
        // only dismisses the dialog.
        builder.setNeutralButton(R.string.menu_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog, int which) {
                finishAffinity();
            }
        })
                .setNegativeButton(R.string.menu_cancle,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 启动小程序
     * @param program 节目
     */
    private void startApplet(Program program){
        // 准备启动参数
        Map<String, String> map = new HashMap<String, String>();
        // 添加启动路径
        if(program.getUrl() != null && !"".equals(program.getUrl())){
            // The path and query are put in the start params only when non-empty, so an empty
            // program URL starts the applet without a path.
            map.put("path", program.getUrl());
        }
        // 添加启动参数
        if(program.getText() != null && !"".equals(program.getText())){
            map.put("query", program.getText());
        }
        LogUtil.info(TAG, "startApplet appId:{} path:{} query:{} map:{}", program.getMiniAppId(), program.getUrl(), program.getText(), map);

        // The extension API is registered again on every applet start, before the fade transition
        // and the start request are set up.
        FinAppClient.INSTANCE.getExtensionApiManager().registerApi(new AppletCallback());
        FinAppClient.INSTANCE.getAppletApiManager().setActivityTransitionAnim(FadeInAnim.INSTANCE);
        // SINGLE process and task modes are requested. On error the loading fragment shows a
        // restart message, which is also the only sign of failure on screen.
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(this,
                IFinAppletRequest.Companion.fromAppId(program.getMiniAppId())
                        .setStartParams(map)
                        .setProcessMode(IFinAppletRequest.ProcessMode.SINGLE)
                        .setTaskMode(IFinAppletRequest.TaskMode.SINGLE),
                new FinCallback<String>() {

                    @Override
                    public void onSuccess(String o) {
                        LogUtil.info(TAG, "startApplet SUCCESS appId={}", program.getMiniAppId());
                    }

                    @Override
                    public void onError(int code, String msg) {
                        LogUtil.error(TAG, "startApplet ERROR appId={}", program.getMiniAppId());
                        showLoading("程序初始化失败，请重新启动应用，如有问题请联系客服");
                    }

                    @Override
                    public void onProgress(int i, String s) {
                        LogUtil.info(TAG, "startApplet process {} - {}", i, s);
                    }
                });
    }

    /**
     * 开始预加载资源
     * @param programs
     */
    private void startPreload(List<Program> programs){
        if(programs == null || programs.isEmpty()){
            return ;
        }
        // stopRunning only stops the old thread's loop from starting more loads; loads it already
        // started still finish on their own callbacks.
        if(resourceLoadThread != null){
            resourceLoadThread.stopRunning();
        }
        // The counters are reset before the new thread starts, so the progress text begins at zero
        // of the new total.
        PROGRAM_PRELOAD_COUNT = 0;
        PROGRAM_TOTAL_COUNT = programs.size();
        resourceLoadThread = new ResourceLoadThread(this,programs);
        resourceLoadThread.start();
        LogUtil.info(TAG,"startPreload total={}",PROGRAM_TOTAL_COUNT);
    }

    /**
     * 预加载缓存线程
     */
    class ResourceLoadThread extends Thread {
        private Context context;
        /**
         * Volatile because stopRunning writes it from another thread while run() reads it between
         * loads.
         */
        private volatile boolean isRunning = true;
        private List<Program> programs;
        /**
         * Counts programs that finished, either loaded or given up after retries; playback starts
         * when it reaches PRELOAD_TASK_TOTAL.
         */
        private int PRELOAD_TASK_DONE = 0;
        private int PRELOAD_TASK_TOTAL = 0;

        public ResourceLoadThread(Context context, List<Program> programs) {
            this.context = context;
            this.programs = programs;
            this.PRELOAD_TASK_TOTAL = programs.size();
        }

        @Override
        public void run() {
            if(programs == null || programs.isEmpty()){
                return ;
            }
            LogUtil.info(TAG,"Start Preload program total={}",this.PRELOAD_TASK_TOTAL);
            // Loads complete asynchronously for images and uncached videos, so this loop can end
            // before any result arrives.
            for (Program program : programs){
                if(!isRunning){
                    return;
                }
                loadResource(program);
            }
        }

        /**
         * 加载结果
         * @param succ
         */
        public synchronized void loadResult(Program program,boolean succ){
            if(succ){
                this.PRELOAD_TASK_DONE ++;
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PROGRAM_PRELOAD_COUNT++;
                        showLoadingProcess();
                        LogUtil.info(TAG,"Preload Process {}/{}/{}",PROGRAM_PRELOAD_COUNT,PRELOAD_TASK_DONE,PRELOAD_TASK_TOTAL);
                    }
                });
            }else{
                // A missing count becomes 1, otherwise it goes up by one, and the load is retried
                // while it is below 3. After three failed attempts the program counts as done
                // without raising PROGRAM_PRELOAD_COUNT, so 5 programs with one failure end
                // showing "[4/5]".
                program.setPreloadCount(program.getPreloadCount() == null ? 1 : program.getPreloadCount() + 1);
                if(program.getPreloadCount() < 3){
                    loadResource(program);
                    // A retry returns before the completion check because this program is not
                    // finished yet.
                    return;
                }else{
                    this.PRELOAD_TASK_DONE ++;
                }
            }
            // For example, 5 programs where 4 load and 1 gives up brings done to 5, which matches
            // the total and schedules playback 1500 ms later on the application handler.
            if(this.PRELOAD_TASK_DONE == this.PRELOAD_TASK_TOTAL){
                LogUtil.info(TAG,"Preload Process success={} total={} COMPLETE",PROGRAM_PRELOAD_COUNT,this.PRELOAD_TASK_TOTAL);
                //延迟1.5秒后开始播放
                MellenorApplication.
                        getHandler().
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(playInfo != null){
                                    // Clearing positions restarts at index 0, and removing a
                                    // queued 1601 keeps an earlier schedule from skipping an item;
                                    // then the loading view is hidden and the first program plays.
                                    playInfo.clear();
                                }
                                if(MellenorApplication.getHandler().hasMessages(1601)){
                                    MellenorApplication.getHandler().removeMessages(1601);
                                }
                                MainActivity.this.hideLoading();
                                MainActivity.this.playNextProgram(1);
                            }
                        },1500);
            }
        }

        /**
         * 加载资源
         * @param program 节目
         */
        public void loadResource(final Program program){
            try {
                final String url = "http://cdn.player.example/"+ program.getUrl();
                // Videos go through the proxy cache. A cached URL succeeds at once, as does any
                // URL when Constants.ALLOW_PLAY_WITH_BUFFING is set. Otherwise the proxy URL is
                // opened so the proxy fetches the file, and the Boolean result decides success.
                if (program.getType() == 1) {
                    //视频
                    HttpProxyCacheServer proxy = MellenorApplication.getProxy();
                    boolean isCached = proxy.isCached(url);
                    if (isCached) {
                        LogUtil.info(TAG,"Preload Video SUCCESS url={} from cached",url);
                        loadResult(program,true);
                    } else if(Constants.ALLOW_PLAY_WITH_BUFFING){
                        LogUtil.info(TAG,"Preload Video SUCCESS url={} with buffing",url);
                        loadResult(program,true);
                    } else {
                        HttpUtil.openStreamAsync(proxy.getProxyUrl(url), new HttpUtil.onResponse() {
                            @Override
                            public void handleResponse(Call call, Object obj) {
                                boolean succ = (Boolean) obj;
                                if(succ){
                                    LogUtil.info(TAG,"Preload Video SUCCESS url={}",url);
                                    loadResult(program,true);
                                }else{
                                    LogUtil.info(TAG,"Preload Video ERROR url={}",url);
                                    loadResult(program,false);
                                }
                            }
                        }, null);
                    }
                } else if (program.getType() == 2 || program.getType() == 4) {
                    RequestOptions options = GlideUtil.createRequestOptions(
                            Constants.SCREEN_WIDTH,
                            Constants.SCREEN_HEIGHT);
                    Glide.with(context)
                            .load(url)
                            .apply(options)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    LogUtil.error(TAG,e,"Preload Image ERROR url={}",url);
                                    loadResult(program,false);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    LogUtil.info(TAG,"Preload Image SUCCESS url={}",url);
                                    loadResult(program,true);
                                    return false;
                                }
                            })
                            .preload();
                }else{
                    // Other types, such as web pages, need no download and count as loaded at
                    // once.
                    LogUtil.info(TAG,"Preload Other SUCCESS program={}",program.toString());
                    loadResult(program,true);
                }
            }catch (Exception e){
                e.printStackTrace();
                LogUtil.error(TAG,"loadResource ERROR unexpected program={}",program.toString());
                // An unexpected exception counts as a failed attempt and goes through the same
                // retry limit.
                loadResult(program,false);
            }
        }

        /**
         * 停止运行
         */
        public void stopRunning(){
            // The interrupt does not cancel Glide or HTTP requests already in flight; the flag
            // stops only the loop in run().
            this.isRunning = false;
            try {
                this.interrupt();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 检查缓存权限
     */
    private void checkPermission() {
        // Only WRITE_EXTERNAL_STORAGE is checked, but both storage permissions are asked for with
        // request code 127. The dialog has no cancel button, so until the user confirms, the
        // playlist is not read.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示").setMessage("为了更流畅的播放投屏内容，请允许使用本地存储进行缓存。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this,new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            },127);
                        }
                    }).create().show();
        }else{
            LogUtil.info(TAG,"checkPermission SUCCESS");
            readPlayList();
        }
    }

    /**
     * 权限请求回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtil.info(TAG,"onRequestPermissionsResult requestCode={}",requestCode);
        // grantResults[0] belongs to WRITE_EXTERNAL_STORAGE, the first permission requested. Only
        // a denial for request 127 prompts again. Every other case reads the playlist, including a
        // result array that is empty.
        if (requestCode == 127 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle("提示").setMessage("不使用本地存储会导致内容播放不流畅且占用网络带宽，是否重新授权？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogUtil.info(TAG,"onRequestPermissionsResult Confirm");
                            ActivityCompat.requestPermissions(MainActivity.this,new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            },127);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogUtil.info(TAG,"onRequestPermissionsResult Cancle");
                            // Declining still loads the playlist; playback proceeds without the
                            // storage permission.
                            readPlayList();
                        }
                    })
                    .create().show();
        }else{
            LogUtil.info(TAG,"onRequestPermissionsResult SUCCESS");
            readPlayList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only analytics are paused here; the socket and heartbeat keep running until the next
        // onResume or onDestroy closes them.
        MobclickAgent.onPause(this);
        LogUtil.info(TAG,"onPause token={}",TOKEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeSocketIO();
        //清除
        MellenorApplication.getHandler().removeCallbacksAndMessages(null);
        LogUtil.info(TAG,"onDestroy token={}",TOKEN);
    }

    private void closeSocketIO() {
        //释放socket
        if (mSocket != null) {
            try {
                // The listener is removed before disconnecting. The fields are not set to null, so
                // a second call only repeats off, disconnect and Timer.cancel, and a second cancel
                // has no effect.
                mSocket.off(SOCKETIO_EVENT, onNewMessage);
                mSocket.disconnect();
                LogUtil.info(TAG,"SocketIO "+SOCKETIO_EVENT+" disconnect");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //释放心跳
        if (heartTimer != null) {
            heartTimer.cancel();
        }
    }

    /**
     * 监听接口
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (args.length > 0) {
                String type = SocketIOUtil.getType(args[0]);
                if("1".equals(type)){//SOCKETIO_MSG_RELOAD
                    //重新加载菜单
                    ApiUtil.loadPlayList(TOKEN);
                    LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_RELOAD ="+args[0].toString());
                }else if("3".equals(type)){//SOCKETIO_MSG_UNBIND
                    // Unbinding clears the saved token and orientation, then relaunches the app's
                    // launch activity with CLEAR_TOP and finishes this one, with a fade
                    // transition.
                    SpUtil.set(getApplicationContext(),SpUtil.TOKEN,"");
                    SpUtil.set(getApplicationContext(), Constants.SCREEN_ORIENTATION_SETTING,"");
                    LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_UNBIND ="+args[0].toString());
                    //跳入开始页面
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }else if("4".equals(type)){//SOCKETIO_MSG_ENABLE_DEBUG
                    LogUtil.enableSendDebugInfo(mSocket);
                    LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_ENABLE_DEBUG");
                }else if("5".equals(type)){//SOCKETIO_MSG_DISABLE_DEBUG
                    LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_DISABLE_DEBUG");
                    LogUtil.disableSendDebugInfo();
                }else if("12".equals(type)){//SOCKETIO_MSG_ROTATION
                    LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_ROTATION orientation={}", SocketIOUtil.getParam(args[0]));
                    // The parameter is parsed as an int orientation config and gets the same
                    // handling as handler message 2001, followed by a playlist reload.
                    int screenOrientation = DeviceUtil.getScreenOrientationByConfig(Integer.parseInt(SocketIOUtil.getParam(args[0])));
                    SpUtil.set(getApplicationContext(), Constants.SCREEN_ORIENTATION_SETTING,String.valueOf(screenOrientation));

                    //设置横竖屏
                    MainActivity.this.setRequestedOrientation(screenOrientation);
                    resetScreenResolution();

                    //上传服务端
                    ApiUtil.updateResolution(TOKEN, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);

                    //重新加载菜单
                    ApiUtil.loadPlayList(TOKEN);

                    LogUtil.info(TAG,"SOCKETIO_MSG_ROTATION orientation={},width={},height={}",screenOrientation,Constants.SCREEN_WIDTH,Constants.SCREEN_HEIGHT);
                }else if("8".equals(type)){//SOCKETIO_MSG_MESSAGE
                    LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_MESSAGE message={}",SocketIOUtil.getParam(args[0]));
                    // The text goes to handler message 3001, with 0L as the second argument, so
                    // the alert dialog is built in the handler callback rather than on the socket
                    // thread.
                    MellenorApplication.sendMessage(3001,0L,SocketIOUtil.getParam(args[0]));
                }else if("10".equals(type)){//SOCKETIO_MSG_EXIT
                    LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_EXIT");
                    finishAffinity();
                }else if("13".equals(type)){//SOCKETIO_MSG_RESTART
                    try {
                        LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_RESTART");
                        Context context = getApplicationContext();
                        Intent i = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
                        // Arms an RTC alarm 10 ms ahead that starts the launch activity, then
                        // closes the task so the app comes back fresh.
                        PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
                        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        am.set(AlarmManager.RTC, System.currentTimeMillis() + 10, pi);
                        finishAffinity();
                    }catch (Exception e){
                        LogUtil.error(TAG,e,"SocketIO onNewMessage SOCKETIO_MSG_RESTART error={}",e.getMessage());
                    }
                }else if("15".equals(type)){//SOCKETIO_MSG_APPLET_RELOAD
                    // Sends a custom "onAppletDataUpdate" event with the current time to the last
                    // app program's applet; nothing happens when no app program has been shown.
                    if(lastAppProgram != null){
                        JSONObject j = new JSONObject();
                        j.put("name","onAppletDataUpdate");
                        j.put("time",new Date().toString());
                        FinAppClient.INSTANCE.getAppletApiManager().sendCustomEvent(lastAppProgram.getMiniAppId(),j.toJSONString());
                        LogUtil.info(TAG,"SOCKETIO_MSG_APPLET_RELOAD sendCustomEvent params={}",j.toJSONString());
                    }
                }else if("14".equals(type)){//SOCKETIO_MSG_CHECK
                    LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_CHECK");
                    try {
                        // Diagnostics (device, screen, client, main list size and the X5 core
                        // state) are emitted on "ANDROID_LOGS", and only while the socket is
                        // connected.
                        if(mSocket != null && mSocket.connected()){
                            org.json.JSONObject j = new org.json.JSONObject();
                            j.put("Token",MainActivity.this.TOKEN);
                            j.put("DeviceId",DeviceUtil.getDeviceId(MainActivity.this.getApplicationContext()));
                            j.put("DeviceInfo",DeviceUtil.getBrand() + " - " + DeviceUtil.getModel());
                            j.put("ScreenOrientation",DeviceUtil.getScreenOrientation(MainActivity.this.getApplicationContext()));
                            j.put("ScreenWidth",Constants.SCREEN_WIDTH);
                            j.put("ScreenHeight",Constants.SCREEN_HEIGHT);
                            j.put("ClientVersion",PackageUtil.getVersionName(MainActivity.this.getApplicationContext()));
                            j.put("ClientChannel",PackageUtil.getChannelName(MainActivity.this.getApplicationContext()));
                            j.put("ClientTime",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                            j.put("Programs_Main",MainActivity.this.mainPrograms == null ? 0 : MainActivity.this.mainPrograms.size());
                            j.put("QbSdk.isTbsCoreInited()",QbSdk.isTbsCoreInited());
                            j.put("QbSdk.canLoadX5()",QbSdk.canLoadX5(MainActivity.this.getApplicationContext()));
                            j.put("QbSdk.canLoadX5FirstTimeThirdApp()",QbSdk.canLoadX5FirstTimeThirdApp(MainActivity.this.getApplicationContext()));
                            mSocket.emit("ANDROID_LOGS",j.toString());
                            LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_CHECK Info={}",j.toString());
                        }
                    }catch (Exception e){
                        LogUtil.error(TAG,e,"SocketIO onNewMessage SOCKETIO_MSG_CHECK error={}",e.getMessage());
                    }
                }
                // Every message with at least one argument is logged here, whatever its type.
                LogUtil.info(TAG,"msg={},len={},{},{}",args[0].toString(),args.length, SocketIOUtil.getType(args[0]), SocketIOUtil.getParam(args[0]));
            }
        }
    };
}
