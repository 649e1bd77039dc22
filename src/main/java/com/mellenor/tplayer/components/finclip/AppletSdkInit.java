/*
 * Initializes the mini-program SDK client with a default config. If it is already initialized, it
 * reports success at once with a null result; otherwise the SDK's init reports through the same
 * callback.
 */
package com.mellenor.tplayer.components.finclip;

import android.app.Application;

import com.finogeeks.lib.applet.client.FinAppClient;
import com.finogeeks.lib.applet.client.FinAppConfig;
import com.finogeeks.lib.applet.interfaces.FinCallback;
import com.mellenor.tplayer.utils.LogUtil;

/**
 * 小程序 SDK 初始化
 */
public class AppletSdkInit {
    private static final String TAG = "AppletSdkInit";

    public static void init(Application application, FinCallback<Object> callback) {
        if (FinAppClient.INSTANCE.isInitialized()) {
            LogUtil.info(TAG, "FinAppClient already initialized");
            callback.onSuccess(null);
            return;
        }
        FinAppConfig config = new FinAppConfig();
        FinAppClient.INSTANCE.init(application, config, callback);
    }
}
