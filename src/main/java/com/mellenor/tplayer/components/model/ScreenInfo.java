/*
 * Holds one screen's user identity, membership flags and image display settings as boxed fields
 * that start null.
 */
package com.mellenor.tplayer.components.model;

public class ScreenInfo {
    private String screenUniqueId;
    // 用户标识
    private String userUnique;
    // 用户是否为SVIP
    private Boolean userSvip;
    // 用户是否为VIP
    private Boolean userVip;
    // 图片显示时间
    private Integer imageShowTime;
    // 图片是否为全屏显示
    private Integer imageFullScreen;

    public String getScreenUniqueId() {
        return screenUniqueId;
    }

    public void setScreenUniqueId(String screenUniqueId) {
        this.screenUniqueId = screenUniqueId;
    }

    public String getUserUnique() {
        return userUnique;
    }

    public void setUserUnique(String userUnique) {
        this.userUnique = userUnique;
    }

    /**
     * An unset flag returns null, so unboxing it in a condition throws NullPointerException;
     * Boolean.TRUE.equals(value) avoids that.
     */
    public Boolean getUserSvip() {
        return userSvip;
    }

    public void setUserSvip(Boolean userSvip) {
        this.userSvip = userSvip;
    }

    public Boolean getUserVip() {
        return userVip;
    }

    public void setUserVip(Boolean userVip) {
        this.userVip = userVip;
    }

    public Integer getImageShowTime() {
        return imageShowTime;
    }

    /**
     * An Integer here, unlike the Boolean imageFullScreen in Program.
     */
    public Integer getImageFullScreen() {
        return imageFullScreen;
    }
}
