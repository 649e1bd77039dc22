/*
 * Reads and writes three playback preferences as strings through SpUtil. The getters turn the
 * stored strings into typed values. resetConfig writes empty strings, which puts each getter back
 * to its default reading.
 */
package com.mellenor.tplayer.utils;

import android.content.Context;

/**
 * 播放配置，保存在 SpUtil 中
 */
public class ConfigUtil {
    private static final String PLAYER_TYPE = "player_type";
    private static final String IMAGE_SCALED = "image_scaled";
    private static final String IMAGE_SHOW_TIME = "image_show_time";

    public static void setPlayerType(Context context, String playerType) {
        SpUtil.set(context, PLAYER_TYPE, playerType);
    }

    public static boolean isTxPlayer(Context context) {
        // Anything but the exact string aliplayer, including an unset value, selects the Tencent
        // player.
        return !"aliplayer".equals(SpUtil.get(context, PLAYER_TYPE));
    }

    /**
     * "1" 保持比例，"2" 全屏
     */
    public static void setImageScaled(Context context, String scaled) {
        SpUtil.set(context, IMAGE_SCALED, scaled);
    }

    /**
     * Returns one of three values: true for "1", false for "2", and null for anything else, so
     * callers must handle null.
     */
    public static Boolean isImageKeepScaled(Context context) {
        String value = SpUtil.get(context, IMAGE_SCALED);
        if ("1".equals(value)) {
            return true;
        } else if ("2".equals(value)) {
            return false;
        }
        return null;
    }

    public static void setImageShowTime(Context context, Integer seconds) {
        // A null count is stored as an empty string, which getImageShowTime reads back as null.
        SpUtil.set(context, IMAGE_SHOW_TIME, seconds == null ? "" : String.valueOf(seconds));
    }

    /**
     * 图片显示时长（秒），未设置时为 null
     */
    public static Integer getImageShowTime(Context context) {
        String value = SpUtil.get(context, IMAGE_SHOW_TIME);
        if (value == null || "".equals(value)) {
            return null;
        }
        try {
            // Example: a stored " 15 " trims to 15, while "abc" fails to parse and yields null.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static void resetConfig(Context context) {
        SpUtil.set(context, PLAYER_TYPE, "");
        SpUtil.set(context, IMAGE_SCALED, "");
        SpUtil.set(context, IMAGE_SHOW_TIME, "");
    }
}
