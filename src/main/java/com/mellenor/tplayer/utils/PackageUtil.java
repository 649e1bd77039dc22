/*
 * Reads the installed package's version name and a channel name from the application's meta-data.
 * Both return an empty string instead of throwing when the lookup fails.
 */
package com.mellenor.tplayer.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageUtil {
    private static final String TAG = "PackageUtil";

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtil.error(TAG, e, "getVersionName error");
            // Any exception, such as the package not being found, is logged and becomes an empty
            // string.
            return "";
        }
    }

    /**
     * 渠道名：application 的 meta-data UMENG_CHANNEL
     */
    public static String getChannelName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object channel = info.metaData.get("UMENG_CHANNEL");
                if (channel != null) {
                    // String.valueOf covers meta-data stored as a number as well as text.
                    return String.valueOf(channel);
                }
            }
        } catch (Exception e) {
            LogUtil.error(TAG, e, "getChannelName error");
        }
        // Reached when meta-data is absent, the key is missing or the lookup threw.
        return "";
    }
}
