/*
 * Acts as the entry application: it loads hot-fix patches through Sophix and then hands control to
 * MellenorApplication, which the SophixEntry annotation on the nested stub class names.
 * attachBaseContext installs MultiDex first and then configures and initializes the patch manager,
 * so both steps happen before any onCreate.
 */
package com.mellenor.tplayer;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.taobao.sophix.SophixApplication;
import com.taobao.sophix.SophixEntry;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;

public class SophixStubApplication extends SophixApplication {

    private final String TAG = "SophixStubApplication";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
        initSophix();
    }

    // initialize most of sophix components
    private void initSophix() {
        // Falls back to "0.0.0" when the package info lookup throws. The empty catch lets startup
        // continue.
        String appVersion = "0.0.0";
        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        final SophixManager instance = SophixManager.getInstance();
        instance.setContext(this)
                .setUsingEnhance(true)//配置是否使用增强版本
                .setAppVersion(appVersion)
                .setSecretMetaData(null, null, null)
                .setEnableDebug(BuildConfig.DEBUG)
                .setEnableFullLog()
                .setPatchLoadStatusStub(new PatchLoadStatusListener() {
                    // Only result codes 1 and 12 are logged. Any other code, including a failure,
                    // passes without a log line.
                    @Override
                    public void onLoad(final int mode, final int code, final String info, final int handlePatchVersion) {
                        // 补丁加载回调通知
                        if (code == 1) {
                            // 表明补丁加载成功
                            Log.i(TAG, "sophix load patch success!");
                        } else if (code == 12) {
                            // 表明新补丁生效需要重启
                            Log.i(TAG, "sophix preload patch success. restart app to make effect.");
                        }
                    }
                }).initialize();
    }

    // 真正的 Application 入口
    @SophixEntry(MellenorApplication.class)
    static class RealApplicationStub {
    }
}
