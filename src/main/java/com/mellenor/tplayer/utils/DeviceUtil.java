/*
 * Gives device facts: the secure Android ID, brand and model. It also produces an ActivityInfo
 * orientation constant in two ways: from the locally saved setting or from the server's numeric
 * code.
 */
package com.mellenor.tplayer.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.provider.Settings;

import com.mellenor.tplayer.components.Constants;

public class DeviceUtil {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 本地保存的屏幕方向，未设置时为横屏
     */
    public static int getScreenOrientation(Context context) {
        String value = SpUtil.get(context, Constants.SCREEN_ORIENTATION_SETTING);
        if (value != null && !"".equals(value)) {
            try {
                // The saved string is used as the orientation constant itself; a value that does
                // not parse is logged and falls through to landscape.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                LogUtil.error("DeviceUtil", e, "getScreenOrientation parse error value={}", value);
            }
        }
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /**
     * 服务端配置：1 横屏，2 竖屏，3 反向横屏，4 反向竖屏
     */
    public static int getScreenOrientationByConfig(int config) {
        // Example: 4 maps to reverse portrait; 1, 0 or any unknown code maps to landscape.
        switch (config) {
            case 2:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case 3:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case 4:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case 1:
            default:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }
}
