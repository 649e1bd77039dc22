/*
 * Exposes unload and exit to mini-programs. Each call posts its message code to the application
 * handler and answers success, while any other event name gets a failure.
 */
package com.mellenor.tplayer.components.finclip.api;

import com.finogeeks.lib.applet.api.AbsApi;
import com.finogeeks.lib.applet.interfaces.ICallback;
import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.utils.LogUtil;

import org.json.JSONObject;

/**
 * 小程序调用的扩展接口：unload 卸载（3003），exit 退出应用（3004）
 */
public class AppletCallback extends AbsApi {
    private static final String TAG = "AppletCallback";

    @Override
    public String[] apis() {
        return new String[]{"unload", "exit"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        LogUtil.info(TAG, "invoke event={} param={}", event, param);
        if ("unload".equals(event)) {
            MellenorApplication.sendMessage(3003);
            // Success is answered right after posting, without waiting for the message to be
            // handled.
            callback.onSuccess(null);
        } else if ("exit".equals(event)) {
            MellenorApplication.sendMessage(3004);
            callback.onSuccess(null);
        } else {
            callback.onFail();
        }
    }
}
