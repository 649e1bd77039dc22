/*
 * Starts initialising the QbSdk X5 core once per process and logs its progress. When the core is
 * already initialised, init returns at once; otherwise it passes settings to the SDK, allows the
 * download without Wi-Fi, registers a listener that logs download and install events, and then
 * starts initialisation. The callbacks only log, and nothing is returned to the caller, so init
 * returns before the core is ready.
 */
package com.mellenor.tplayer.utils;

import android.content.Context;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import java.util.HashMap;

public class TbsUtil {
    private static final String TAG = "TbsUtil";

    public static void init(Context context){
        try{
            // This early return makes repeated calls harmless after the core has come up.
            if (QbSdk.isTbsCoreInited()){
                return;
            }

            HashMap<String, Object> map = new HashMap<>();
            map.put("use_speedy_classloader", true);
            map.put("use_dexloader_service", true);
            // The settings and the listener are registered before initX5Environment starts
            // initialisation.
            QbSdk.initTbsSettings(map);

            // x5内核初始化接口
            QbSdk.setDownloadWithoutWifi(true);
            QbSdk.setTbsListener(new TbsListener() {
                @Override
                public void onDownloadFinish(int stateCode) {
                    LogUtil.info(TAG,"Tbs onDownloadFinish stateCode={}",stateCode);
                }

                @Override
                public void onInstallFinish(int stateCode) {
                    LogUtil.info(TAG,"Tbs onInstallFinish stateCode={}",stateCode);
                }

                /**
                 * @param i  当前的进度,从0-100
                 */
                @Override
                public void onDownloadProgress(int i) {
                    LogUtil.info(TAG,"Tbs onDownloadProgress {}%",i);
                }
            });
            // Callbacks arrive later, from the SDK; they only log.
            QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {

                @Override
                public void onCoreInitFinished() {
                    LogUtil.info(TAG,"Tbs onCoreInitFinished");
                }

                /**
                 * @param isX5 x5内核是否初始化成功
                 */
                @Override
                public void onViewInitFinished(boolean isX5) {
                    LogUtil.info(TAG,"Tbs onViewInitFinished isX5={}",isX5);
                }
            });
        }catch (Exception e){
            // The caught exception is not passed on, so its message and stack trace are lost.
            LogUtil.error(TAG,"tbs init error");
        }
    }
}
