/*
 * Shows the pairing screen of a playback client: it renders a QR code tied to this device's
 * hardware id, shows the newest client notice in a scrolling text, and waits for a bind event over
 * Socket.IO. Network callbacks do not touch the UI; they post numbered Messages to the
 * application-wide handler, and the listener set in initListener drives the flow. A bind (1301) or
 * a stored token starts a login, a successful login (1101 or 1111) loads the playlist, and a
 * loaded playlist (1401) closes this screen and opens MainActivity.
 */
package com.mellenor.tplayer.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.mellenor.tplayer.R;
import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.activity.base.ActvityContainer;
import com.mellenor.tplayer.activity.base.BaseActivity;
import com.mellenor.tplayer.activity.views.MarqueeTextView;
import com.mellenor.tplayer.utils.ApiUtil;
import com.mellenor.tplayer.utils.DeviceUtil;
import com.mellenor.tplayer.utils.HttpUtil;
import com.mellenor.tplayer.utils.LogUtil;
import com.mellenor.tplayer.utils.PackageUtil;
import com.mellenor.tplayer.utils.SocketIOUtil;
import com.mellenor.tplayer.utils.SpUtil;
import com.mellenor.tplayer.utils.ToastUtil;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class AgentActivity extends BaseActivity {
    private final static String TAG = "AgentActivity";

    /**
     * Device id from DeviceUtil, set first in onCreate; the QR URL, socket query and token login
     * all embed it.
     */
    private String hardwareNumber;
    private MarqueeTextView txtHardwareNumber;
    private TextView txtAgentClientVersion;
    private ImageView agentImageQrcode;
    /**
     * Request code 0x7f (127) links the storage permission request to its result callback.
     */
    private int EXTERNAL_STORAGE_REQUEST_CODE = 0x7f;

    private Socket mSocket;

    /**
     * Socket.IO event name that both subscribe and unsubscribe use, so the listener registered in
     * initSocketIO is the one removed in onDestroy.
     */
    private String SOCKETIO_EVENT = "TOUPING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent);
        hardwareNumber = DeviceUtil.getDeviceId(this);

        // With a stored token, hasLoginToken already starts a login for this device, so only the
        // toast and log remain here.
        if (hasLoginToken()) {
            ToastUtil.show(getApplicationContext(), "正在自动登录");
            LogUtil.info(TAG, "Login with local token.");
        }

        // The handler listener is installed before the socket and notice request start, so their
        // replies (1301, 2101) have a receiver.
        initListener();
        initView();
        checkPermission();
        initSocketIO();
        initAppNotice();
    }

    public void initView(){
        agentImageQrcode = findViewById(R.id.agentImageQrcode);
        // The server builds the QR image from the device id and the package channel name; Glide
        // fetches it and scales it to fit the view.
        String url = "https://service.example/mapi/touping/getQRCode" + "?hwCode=" + hardwareNumber+"&channelCode="+ PackageUtil.getChannelName(this);
        Glide.with(agentImageQrcode).load(url).fitCenter().into(agentImageQrcode);

        txtAgentClientVersion = findViewById(R.id.txtAgentClientVersion);
        txtAgentClientVersion.setText("Ver："+PackageUtil.getVersionName(AgentActivity.this));

        LogUtil.info(TAG, "initView version={},qrcode={}",PackageUtil.getVersionName(AgentActivity.this),url);
    }

    /* 初始化 app公告 */
    private void initAppNotice() {
        // The filters ride in the query string (first page, one record of the client notice
        // group), so the POST body map stays empty.
        String url = "https://service.example/mapi/article/list" +"?groupName=客户端公告&pageNum=1&pageSize=1";
        final Map<String, String> map = new HashMap<>();
        HttpUtil.post(url, map, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(Call call, Object o) {
                try{
                    JSONObject obj = (JSONObject)o;
                    LogUtil.info(TAG, "initAppNotice handleResponse={}", obj.toString());

                    // Only the first record's title is used; a missing params or records key, an
                    // empty array or an empty title leaves the notice text unchanged.
                    if(obj!=null && obj.has("params")){
                        JSONObject params = obj.getJSONObject("params");
                        if( params.has("records") && params.getJSONArray("records").length() > 0 ){
                            JSONObject record = (JSONObject)params.getJSONArray("records").get(0);
                            if(record!=null && !"".equals(record.getString("title"))){
                                Message msg = Message.obtain();
                                msg.what = 2101;
                                msg.obj = record.getString("title");
                                // The title goes to the handler as message 2101 rather than being
                                // set here, since this callback is not tied to the activity's
                                // views.
                                MellenorApplication.getHandler().sendMessage(msg);
                            }
                        }
                    }
                }catch (Exception e){
                    LogUtil.error(TAG, e, "initAppNotice handleResponse error={}", e.getMessage());
                }
            }
        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(Call call, IOException e) {
                LogUtil.error(TAG, e, "initAppNotice error={}", e.getMessage());
            }
        });
    }

    /* 判断是否有登录令牌 */
    private boolean hasLoginToken(){
        // An empty string stands for "no token"; message 1112 writes exactly this value to forget
        // a rejected token.
        String token = SpUtil.get(getApplicationContext(),SpUtil.TOKEN);
        LogUtil.info(TAG, "hasToken="+!"".equals(token));

        if("".equals(token)){
            return false;
        }else{
            // The true flag separates this stored-token login from the bind-driven login in
            // message 1301, which passes false.
            ApiUtil.loginByhwCode(hardwareNumber, true);
            return true;
        }
    }

    private void checkPermission(){
        // Only the write permission is checked, but read and write are requested together.
        if (ContextCompat.checkSelfPermission(AgentActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AgentActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                    EXTERNAL_STORAGE_REQUEST_CODE);

            LogUtil.info(TAG, "checkPermission requestPermissions");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == EXTERNAL_STORAGE_REQUEST_CODE) {
            // An empty result array, which happens when the request is interrupted, is ignored;
            // only the first entry, the write permission, is checked.
            if(grantResults.length > 0){
                if(grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示").setMessage("缺少必要的权限应用将无法正常使用");
                    builder.setNegativeButton("重新授权", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 授权失败, 再次提请授权
                            checkPermission();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    LogUtil.info(TAG, "onRequestPermissionsResult requestCode={}", requestCode);
                }
            }
        }
    }

    /* 连接socket.io */
    private void initSocketIO(){
        try {
            // The device id goes in the connection query so the server can route this device's
            // bind event to it.
            mSocket = IO.socket("https://service.example:8388" + "?deviceCode=" + hardwareNumber);

            mSocket.connect();

            // The listener is added after connect(); events delivered before this line would not
            // reach onNewMessage.
            mSocket.on(SOCKETIO_EVENT, onNewMessage);

            if(LogUtil.IS_DEBUG){
                LogUtil.enableSendDebugInfo(mSocket);
            }

            LogUtil.info(TAG, "Socket.IO init success deviceCode={}",hardwareNumber);

        } catch (Exception e) {
            // If IO.socket throws, mSocket stays null, which is why onDestroy checks it before
            // unsubscribing.
            LogUtil.error(TAG, getApplicationContext(), e, "Socket.IO init error deviceCode={}", hardwareNumber);
        }
    }

    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_BIND =" + args.length + " "+ args.toString());

            // Only the first argument is examined, and only type "2" acts; other types are ignored
            // without logging.
            if (args.length > 0) {
                // type "2": bind message
                if ("2".equals(SocketIOUtil.getType(args[0]))) {
                    Message msg = Message.obtain();
                    msg.what = 1301;
                    // The bind parameter is handed on untouched; message 1301 casts it to String
                    // and logs in with it.
                    msg.obj = SocketIOUtil.getParam(args[0]);
                    MellenorApplication.getHandler().sendMessage(msg);

                    LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_BIND =" + args[0].toString());
                }
            } else {
                LogUtil.error(TAG, getApplicationContext(), "SocketIO onNewMessage error" + args.toString());
            }
        }
    };

    private void initListener(){
        MellenorApplication.setOnHandlerListener(new MellenorApplication.HandlerListener() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2101: { // app notice
                        if(msg.obj !=null ){
                            // The view is looked up again on each notice; speed 5 and selection
                            // are set after the text so the new title scrolls.
                            txtHardwareNumber = findViewById(R.id.txtHardwareNumber);
                            txtHardwareNumber.setText(String.valueOf(msg.obj));
                            txtHardwareNumber.setMarqueeSpeed(5);
                            txtHardwareNumber.setSelected(true);
                        }
                        break;
                    }
                    case 1301: { // bind message received over Socket.IO
                        LogUtil.info(TAG, "MSG_RECEIVED_TOKEN_SUCC msg={}",msg.obj);
                        // Here the bind parameter takes the place of the hardware number used for
                        // the stored-token login.
                        ApiUtil.loginByhwCode((String) msg.obj, false);
                        break;
                    }
                    case 1111: {
                        LogUtil.info(TAG, "MSG_LOGIN_SILENCE_SUCC");
                        ToastUtil.show(getApplicationContext(), "登录成功");
                        // A successful stored-token login goes straight to the playlist without
                        // saving the token again, since it is already stored.
                        ApiUtil.loadPlayList((String) msg.obj);
                        break;
                    }
                    case 1112: {
                        LogUtil.info(TAG, "MSG_LOGIN_SILENCE_FAIL");

                        // Clearing the token makes the next start skip the automatic login and
                        // wait for a new bind.
                        SpUtil.set(getApplicationContext(),SpUtil.TOKEN,"");
                        ToastUtil.show(getApplicationContext(), "登录令牌已失效，请联系服务商。");
                        break;
                    }
                    case 1102:{
                        LogUtil.error(TAG, getApplicationContext(), "MSG_LOGIN_FAIL");

                        PackageManager packageManager = getPackageManager();
                        // A failed login relaunches the app's own launch activity, with CLEAR_TOP,
                        // to restart the pairing flow.
                        final Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        break;
                    }
                    case 1101:{
                        LogUtil.info(TAG, "MSG_LOGIN_SUCC");
                        ToastUtil.show(getApplicationContext(), "登录成功，正在加载内容");
                        // The login result is kept as the token so later starts log in
                        // automatically, then doubles as the playlist request argument.
                        SpUtil.set(getApplicationContext(),SpUtil.TOKEN,(String) msg.obj);

                        ApiUtil.loadPlayList((String) msg.obj);
                        break;
                    }
                    case 1401:{
                        try{
                            LogUtil.info(TAG, "MSG_PLAYLIST_LOAD_SUCC", msg.obj);

                            // finish() runs before the cast; if the payload is not a JSONObject,
                            // the error is logged but this screen still closes.
                            AgentActivity.this.finish();
                            ToastUtil.show(getApplicationContext(), "获取内容成功");

                            JSONObject object = (JSONObject)msg.obj;
                            Intent intent = new Intent(AgentActivity.this, MainActivity.class);

                            // Missing hwCode or params fields become empty strings rather than
                            // null extras for MainActivity.
                            intent.putExtra("hwCode", object.optString("hwCode", ""));
                            intent.putExtra("playlist", object.optString("params", ""));

                            // NO_HISTORY keeps MainActivity off the back stack once the user
                            // leaves it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        }catch (Exception e){
                            LogUtil.error(TAG, getApplicationContext(), e, "MSG_PLAYLIST_LOAD_SUCC PARSE ERROR msg={}", msg.obj);
                        }

                        break;
                    }
                    case 1402:{
                        ToastUtil.show(getApplicationContext(), "加载内容失败");
                        LogUtil.error(TAG, getApplicationContext(), "MSG_PLAYLIST_LOAD_FAIL ERROR msg={}",msg.obj);
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed before disconnecting so no late bind reaches a finished screen.
        if (mSocket != null) {
            mSocket.off(SOCKETIO_EVENT, onNewMessage);
            mSocket.disconnect();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not close this screen; it opens a dialog whose exit button finishes every
        // tracked activity and ends the process.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//按返回键
            AlertDialog.Builder menu = new AlertDialog.Builder(AgentActivity.this);
            menu.setTitle(R.string.menu_prompt).setMessage(R.string.menu_next);
            menu.setNeutralButton(R.string.menu_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActvityContainer.getInstance().finishAllActivity();
                    System.exit(0);
                }
            });
            menu.setNegativeButton(R.string.menu_cancle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            menu.create().show();
        }

        // Every key, back included, returns false and is never passed to super.onKeyDown, so the
        // base class's default key handling does not run here.
        return false;
    }
}
