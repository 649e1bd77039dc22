/*
 * Holds process-wide values: screen size and orientation type are mutable statics set at runtime,
 * and the rest are fixed.
 */
package com.mellenor.tplayer.components;

import com.mellenor.tplayer.BuildConfig;

public class Constants {
    // 屏幕宽高，由 BaseActivity 设置
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    // 屏幕方向类型：0 未知，1 横屏，2 竖屏
    public static int SCREEN_ORIENTATION_TYPE = 0;

    // SpUtil 中保存屏幕方向的 key
    public static final String SCREEN_ORIENTATION_SETTING = "screen_orientation";

    /**
     * Version name and product flavour, both taken from the build configuration.
     */
    public static final String CLIENT_VERSION = BuildConfig.VERSION_NAME;
    public static final String CHANNEL_NAME = BuildConfig.FLAVOR;

    // 视频未缓存完成时是否边缓冲边播放
    public static final boolean ALLOW_PLAY_WITH_BUFFING = false;
    public static final boolean IS_ENABLE_HTTPDNS = true;
}
