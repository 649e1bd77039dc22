/*
 * Sets up process-wide services when the application starts and exposes them through static
 * getters: a video caching proxy, an HTTP DNS service, and a main-thread Handler that forwards
 * each message to one registered listener. Every static field starts null and is filled only in
 * onCreate, so onCreate must run before the getters or sendMessage are used. onCreate also
 * installs a default uncaught exception handler. That handler logs the crash, posts a report with
 * device and client details, and waits briefly for the reply. It then passes the crash on to the
 * handler that was installed before it.
 */
package com.mellenor.tplayer;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.danikula.videocache.HttpProxyCacheServer;
import com.mellenor.tplayer.components.Constants;
import com.mellenor.tplayer.components.httpdns.AliyunHttpDns;
import com.mellenor.tplayer.utils.DeviceUtil;
import com.mellenor.tplayer.utils.HttpUtil;
import com.mellenor.tplayer.utils.LogUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

public class MellenorApplication extends Application {
    private static final String TAG = "MellenorApplication";

    /**
     * Built once in onCreate. If the build with custom limits throws, a proxy with the library's
     * default limits is built instead.
     */
    private static HttpProxyCacheServer proxy;
    /**
     * Stays null when HTTP DNS creation throws, so callers of getHttpDnsService must handle null.
     */
    private static HttpDnsService httpDnsService;

    /**
     * Created only when still null, so a repeated onCreate keeps the existing handler. It is bound
     * to the main looper, so handleMessage and the listener run on the main thread.
     */
    private static volatile Handler mHandler;
    /**
     * Holds only one listener, and setting a new one replaces the old. Messages that arrive while
     * it is null reach no listener.
     */
    private static HandlerListener mListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // 一些存放于主线程的回调出来操作
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (getListener() != null) {
                        getListener().handleMessage(msg);
                    }
                }
            };
        }

        // 创建HttpProxyCacheServer缓存服务对象
        try {
            // Cache limits are 1024 * 1024 * 1024 bytes, which is 1 GiB, and at most 500 files.
            proxy = new HttpProxyCacheServer.Builder(this)
                    .maxCacheSize(1024 * 1024 * 1024)
                    .maxCacheFilesCount(500)
                    .build();
            LogUtil.info(TAG, "HttpProxyCacheServer init");
        } catch (Exception e) {
            e.printStackTrace();
            proxy = new HttpProxyCacheServer.Builder(this).build();
            LogUtil.error(TAG, "HttpProxyCacheServer init error", e);
        }

        // 阿里云 HttpDNS 服务初始化
        try {
            httpDnsService = AliyunHttpDns.createHttpDnsService(this);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.info(TAG, "AliyunHttpDns init error", e);
        }

        // 设置 Thread Exception Handler
        try {
            // Replaces the process-wide default handler. The previous one, the platform's, gets the
            // crash once the report is posted, and ends the process.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    try {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        String log = sw.toString();
                        LogUtil.info(TAG, "uncaughtException error={}", log);

                        // The report body holds a fixed app tag, the device id, brand and model,
                        // the screen size, client version, channel, and the full stack trace text
                        // captured above.
                        Map info = new HashMap<>();
                        info.put("app", "touping");
                        info.put("DeviceId", DeviceUtil.getDeviceId(getApplicationContext()));
                        info.put("DeviceInfo", DeviceUtil.getBrand() + " - " + DeviceUtil.getModel());
                        info.put("ScreenWidth", Constants.SCREEN_WIDTH);
                        info.put("ScreenHeight", Constants.SCREEN_HEIGHT);
                        info.put("ClientVersion", Constants.CLIENT_VERSION);
                        info.put("ClientChannel", Constants.CHANNEL_NAME);
                        info.put("CrashLog", log);

                        // 报错到服务器
                        final CountDownLatch reported = new CountDownLatch(1);
                        // Either callback counts the latch down. The await below waits at most 10
                        // seconds, so a slow or silent server delays the hand-off by no more than
                        // that.
                        HttpUtil.post("https://www.appvendor.example/mapi/ops/appCrash", info, new HttpUtil.onResponse() {
                            @Override
                            public void handleResponse(Call call, Object response) {
                                LogUtil.info(TAG, "uncaughtException post to server SUCCESS");
                                reported.countDown();
                            }
                        }, new HttpUtil.onFailure() {
                            @Override
                            public void handleFailure(Call call, IOException e) {
                                LogUtil.info(TAG, "uncaughtException post to server FAIL");
                                reported.countDown();
                            }
                        });
                        reported.await(10, TimeUnit.SECONDS);
                    } catch (Exception e2) {
                        LogUtil.error(TAG, e2, "uncaughtException error");
                    }
                    // Runs even when building or sending the report threw, so the crash still
                    // reaches the earlier handler.
                    if (previous != null) {
                        previous.uncaughtException(t, e);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.info(TAG, "setDefaultUncaughtExceptionHandler init error", e);
        }
    }

    public static HttpDnsService getHttpDnsService() {
        return httpDnsService;
    }

    public static HttpProxyCacheServer getProxy() {
        return proxy;
    }

    public static Handler getHandler() {
        return mHandler;
    }


    public static void setOnHandlerListener(HandlerListener listener) {
        mListener = listener;
    }

    public static HandlerListener getListener() {
        return mListener;
    }

    public interface HandlerListener {
        void handleMessage(Message msg);
    }

    public static void sendMessage(int what) {
        sendMessage(what, 0, null);
    }

    public static void sendMessage(int what, long delayMillis) {
        sendMessage(what, delayMillis, null);
    }

    /**
     * Message.obtain takes a recycled message, and obj is set only when non-null. getHandler() is
     * null until onCreate has run, so this must not be called earlier. A delay of 0 queues the
     * message with no wait.
     */
    public static void sendMessage(int what, long delayMillis, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        if (obj != null) {
            msg.obj = obj;
        }
        getHandler().sendMessageDelayed(msg, delayMillis);
    }
}
