/*
 * Shows a QR code that binds this device, waits for a bind event over Socket.IO, logs in, loads a
 * playlist and then opens PlayActivity. Results are handled as numbered Messages on the
 * application-wide handler, whose listener initListener installs in onStart. The socket listener
 * and the notice request post into that same handler. A token saved from an earlier login starts a
 * silent login in onCreate. A two-minute delayed message relaunches the app to refresh the QR
 * code, and onPause detaches the socket and clears every pending message on the handler.
 */
package com.mellenor.tplayer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;
import com.mellenor.tplayer.R;
import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.activity.base.BaseActivity;
import com.mellenor.tplayer.activity.views.MarqueeTextView;
import com.mellenor.tplayer.components.Constants;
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

import okhttp3.Call;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";

    private ImageView agentImageQrcode;
    private TextView txtAgentClientVersion;
    private MarqueeTextView txtHardwareNumber;
    /**
     * Created again in each onStart and disconnected in onPause; it stays null until the first
     * onStart and also if IO.socket throws.
     */
    private Socket mSocket;
    /**
     * Read once in onCreate; it is the hwCode in the QR address, the deviceCode on the socket
     * connection and the first argument of the silent login.
     */
    private String hardwareNumber;

    //socket io chanel
    private String SOCKETIO_EVENT = "TOUPING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must be set before hasLoginToken and initView run, because both of them read it.
        hardwareNumber = DeviceUtil.getDeviceId(this); //硬件编号

        // hasLoginToken already starts the login when it returns true, so this branch only adds a
        // toast and a log line.
        if (hasLoginToken()) { //有本地登录标识
            ToastUtil.show(getApplicationContext(), "正在自动登录");
            LogUtil.info(TAG, "Login with local token.");
        }
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The handler listener is registered before the socket and the notice request start, so
        // the messages they post reach this switch.
        initListener();
        initSocketIO();

        // 获取通知信息
        initAppNotice();
        // 1000 * 120 = 120000 ms, which is two minutes before message 2201 relaunches the app.
        // onPause removes the message, so each onStart restarts the full two-minute wait.
        MellenorApplication.getHandler().sendEmptyMessageDelayed(2201, 1000 * 120);
    }

    /**
     * 显示二维码及版本号
     */
    public void initView() {
        String qrcode;
        agentImageQrcode = findViewById(R.id.agentImageQrcode);
        // Glide fetches the image at this address, so the hardware number, channel code, channel
        // name and client version in the query decide which code is shown.
        qrcode = "https://www.player-service.example/mapi/touping/getQRCode?hwCode=" + hardwareNumber
                + "&channelCode=" + PackageUtil.getChannelName(this)
                + "&channelName=" + Constants.CHANNEL_NAME
                + "&clientVersion=" + Constants.CLIENT_VERSION;

        Glide.with(agentImageQrcode).load(qrcode).fitCenter().into(agentImageQrcode);

        txtAgentClientVersion = findViewById(R.id.txtAgentClientVersion);
        txtAgentClientVersion.setText("Ver：" + PackageUtil.getVersionName(this));

        LogUtil.info(TAG, "initView version={},qrcode={}", PackageUtil.getVersionName(this), qrcode);
    }

    /**
     * 获取通知文本
     */
    private void initAppNotice() {
        // The map is empty because every query value is already in the URL.
        final HashMap<String, String> params = new HashMap<>();
        String url = "https://www.player-service.example/mapi/article/list?groupName=客户端公告&pageNum=1&pageSize=1";
        HttpUtil.post(url, params, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(Call call, Object response) {
                try {
                    JSONObject jsonObject = (JSONObject) response;
                    LogUtil.info(TAG, "initAppNotice handleResponse={}", jsonObject.toString());
                    // Only the first record of params.records is used, and only when its title is
                    // not empty.
                    if (jsonObject != null && jsonObject.has("params")) {
                        jsonObject = jsonObject.getJSONObject("params");
                        if (jsonObject.has("records") && jsonObject.getJSONArray("records").length() > 0) {
                            JSONObject objItem = (JSONObject) jsonObject.getJSONArray("records").get(0);
                            // getString throws if there is no title; the catch below logs it and
                            // no notice is shown.
                            if (objItem != null && !"".equals(objItem.getString("title"))) {
                                Message msg = Message.obtain();
                                // Case 2101 in initListener puts this title into the marquee view.
                                msg.what = 2101;
                                msg.obj = objItem.getString("title");
                                MellenorApplication.getHandler().sendMessage(msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any cast or parse failure ends here and shows nothing, so the screen works
                    // without a notice.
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

    /**
     * 检查本地是否保存有登录标识
     */
    private boolean hasLoginToken() {
        // An empty stored token counts as no token; case 1112 writes an empty value so that the
        // next launch skips the silent login.
        if (!"".equals(SpUtil.get(getApplicationContext(), SpUtil.TOKEN))) {
            // The second argument is true here, while the socket-triggered login in case 1301
            // passes false.
            ApiUtil.loginByhwCode(hardwareNumber, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 连接Socket.IO并监听绑定消息
     */
    private void initSocketIO() {
        try {
            // The hardware number goes in the deviceCode query parameter of the connection URL.
            mSocket = IO.socket("https://www.player-service.example:8388" + "?deviceCode=" + hardwareNumber);
            mSocket.connect();
            mSocket.on(SOCKETIO_EVENT, onNewMessage);
            // Debug builds give LogUtil the socket as well.
            if (LogUtil.IS_DEBUG) {
                LogUtil.enableSendDebugInfo(mSocket);
            }
            LogUtil.info(TAG, "Socket.IO init success deviceCode={}", hardwareNumber);
        } catch (Exception e) {
            // A failure here leaves mSocket as it was; the QR screen stays up but no bind event
            // can arrive.
            LogUtil.error(TAG, getApplicationContext(), e, "Socket.IO init error deviceCode={}", hardwareNumber);
        }
    }


    /**
     * handler msg global
     */
    private void initListener() {
        MellenorApplication.setOnHandlerListener(new MellenorApplication.HandlerListener() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1101:
                        LogUtil.info(TAG, "MSG_LOGIN_SUCC");
                        ToastUtil.show(getApplicationContext(), "登录成功，正在加载内容");
                        // Case 1101 stores the token from msg.obj before loading the playlist with
                        // it, so the next launch's hasLoginToken finds it.
                        SpUtil.set(getApplicationContext(), SpUtil.TOKEN, (String) msg.obj);
                        ApiUtil.loadPlayList((String) msg.obj);
                        break;
                    case 1111:
                        LogUtil.info(TAG, "MSG_LOGIN_SILENCE_SUCC");
                        ToastUtil.show(getApplicationContext(), "登录成功");
                        // Case 1111 follows the saved-token path, so the token is already stored
                        // and is only used to load the playlist.
                        ApiUtil.loadPlayList((String) msg.obj);
                        break;
                    case 1112:
                        LogUtil.info(TAG, "MSG_LOGIN_SILENCE_FAIL");
                        // Case 1112 clears the stored token, so hasLoginToken returns false on the
                        // next start.
                        SpUtil.set(getApplicationContext(), SpUtil.TOKEN, "");
                        ToastUtil.show(getApplicationContext(), "登录令牌已失效，请联系服务商。");
                        break;
                    case 1102:
                        LogUtil.error(TAG, getApplicationContext(), "MSG_LOGIN_FAIL");
                        // Case 1102 relaunches the app's launch intent with CLEAR_TOP and finishes
                        // this activity.
                        Intent restartLoginIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        restartLoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(restartLoginIntent);
                        finish();
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        break;
                    case 1301:
                        LogUtil.info(TAG, "MSG_RECEIVED_TOKEN_SUCC msg={}", msg.obj);
                        // Case 1301 carries the value taken from the socket bind event; it is used
                        // as the login's first argument with false.
                        ApiUtil.loginByhwCode((String) msg.obj, false);
                        break;
                    case 2201:
                        ToastUtil.show(getApplicationContext(), "绑定超时，二维码已更新");
                        // Case 2201 fires after two minutes without a bind. It relaunches the app
                        // for a new QR code, then ends the process with System.exit.
                        Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                        finish();
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        System.exit(0);
                        break;
                    case 1401:
                        try {
                            LogUtil.info(TAG, "MSG_PLAYLIST_LOAD_SUCC", msg.obj);
                            ToastUtil.show(getApplicationContext(), "获取内容成功");
                            // Case 1401 expects a JSONObject; a wrong type throws
                            // ClassCastException, which the catch below logs. The hwCode and
                            // params strings become the hwCode and playlist extras, and each
                            // defaults to an empty string when absent.
                            JSONObject object = (JSONObject) msg.obj;
                            Intent intent = new Intent(LoginActivity.this, PlayActivity.class);
                            intent.putExtra("hwCode", object.optString("hwCode", ""));
                            intent.putExtra("playlist", object.optString("params", ""));
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        } catch (Exception e) {
                            LogUtil.error(TAG, getApplicationContext(), e, "MSG_PLAYLIST_LOAD_SUCC PARSE ERROR msg={}", msg.obj);
                        }
                        break;
                    case 1402:
                        // Case 1402 only reports the failure, and the QR screen stays up.
                        ToastUtil.show(getApplicationContext(), "加载内容失败");

                        LogUtil.error(TAG, getApplicationContext(), "MSG_PLAYLIST_LOAD_FAIL ERROR msg={}", msg.obj);
                        break;
                    case 2101:
                        if (msg.obj != null) {
                            // Case 2101 receives the notice title from initAppNotice. The view is
                            // looked up each time because no field holds it earlier.
                            txtHardwareNumber = findViewById(R.id.txtHardwareNumber);
                            txtHardwareNumber.setText(String.valueOf(msg.obj));
                            txtHardwareNumber.setMarqueeSpeed(5);
                            txtHardwareNumber.setSelected(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * socket io listen
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            //bind
            LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_BIND =" + args.length + " " + args.toString());
            // Socket events with no arguments are logged as errors. With arguments, only a first
            // argument whose type is "2" is forwarded, as message 1301 with its param; others are
            // just logged.
            if (args.length > 0) {
                if ("2".equals(SocketIOUtil.getType(args[0]))) {
                    Message msg = Message.obtain();
                    msg.what = 1301;
                    msg.obj = SocketIOUtil.getParam(args[0]);
                    MellenorApplication.getHandler().sendMessage(msg);
                    LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_BIND =" + args[0].toString());
                }
            } else {
                LogUtil.error(TAG, getApplicationContext(), "SocketIO onNewMessage error" + args.toString());
            }
        }
    };


    /**
     * 返回键弹出退出确认框
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a confirm dialog: exit calls finishAffinity to close every activity in the
        // task, and cancel closes the dialog. Every key, back included, returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_prompt)
                    .setMessage(R.string.menu_next);
            builder.setNeutralButton(R.string.menu_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginActivity.this.finishAffinity();
                }
            });
            builder.setNegativeButton(R.string.menu_cancle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics resume and pause calls are paired across onResume and onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSocket != null) {
            try {
                // The listener is removed by the same event name and instance it was added with,
                // and only then does the socket disconnect.
                mSocket.off(SOCKETIO_EVENT, onNewMessage);
                mSocket.disconnect();
                LogUtil.info(TAG, "SocketIO " + SOCKETIO_EVENT + " disconnect");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The handler is shared by the whole app, so this removes every pending message, including
        // the 2201 timeout and any queued login or playlist results.
        MellenorApplication.getHandler().removeCallbacksAndMessages(null);//清空所有
        MobclickAgent.onPause(this);
    }
}
