/*
 * Holds one playlist entry and can build it from a JSON object. Top-level keys fill the basic
 * fields, with fixed defaults for missing keys. The optional configs string is then parsed as a
 * second JSON object for colors, timings and marquee or float sizes. converJson2Program maps each
 * array element through that constructor. hasLoaded and preloadCount are never read from JSON and
 * change only through their setters.
 */
package com.mellenor.tplayer.components.model;

import com.mellenor.tplayer.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 播放列表中每一个项实体类
 */
public class Program {
    /**
     * 列表功能
     */
    private Integer listType;
    /**
     * 显示类型
     */
    private Integer type;
    // 媒体，图片、GIF、视频URL地址
    private String url;
    // 媒体：文字
    private String text;
    // 显示位置
    private Integer showPosition;
    // 显示时间
    private Long showTime;
    // 消失时间
    private Long hideTime;
    // 字体颜色
    private String fontColor;
    // 背景颜色
    private String bgColor;
    // 扩展参数，可直接转为Program的某个字段，也可是直接持有其他扩展字段
    private String configs;
    /**
     * ---------------以下可由 configs 转换-----------------
     */
    // 浮动图片大小
    private Integer floatSize = 300;
    // 滚动文字速度
    private Integer marqueeSpeed = 3;
    // 滚动文本字体大小
    private Integer marqueeTextSize = 20;
    /**
     * ---------以下表明资源----------
     */
    // 资源id
    private Long resourceId;
    // 网站id
    private Long websiteId;
    // 小程序ID
    private String miniAppId;

    /**
     * -------------辅助播放类----------------
     */
    // 是否已经下载完成
    private Boolean hasLoaded = false;
    // 是否图片全屏
    private Boolean imageFullScreen = false;
    /**
     * 预先加载Program数量
     */
    private Integer preloadCount;


    /**
     * Leaves every field null except those with declared defaults (floatSize 300, marqueeSpeed 3,
     * marqueeTextSize 20, hasLoaded and imageFullScreen false).
     */
    public Program() {
    }

    /**
     * A null object gives the same state as the no-arg constructor. A parse error is logged, and
     * fields assigned before it keep their values: a configs string that is not JSON leaves the
     * top-level fields set but fontColor and bgColor null.
     */
    public Program(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                // The opt calls do not throw for a missing key; they return the given default. For
                // example, a missing type becomes 1, showPosition becomes 3 and showTime and
                // hideTime become 10000.
                this.type = jsonObject.optInt("type", 1);
                this.url = jsonObject.optString("url", "");
                this.listType = jsonObject.optInt("listType", 1);
                this.text = jsonObject.optString("text", "");
                this.configs = jsonObject.optString("configs", "");
                // A missing id reads as 0, not null.
                this.resourceId = jsonObject.optLong("resourceId", 0L);
                this.websiteId = jsonObject.optLong("websiteId", 0L);
                this.miniAppId = jsonObject.optString("miniAppId", "");
                this.showPosition = jsonObject.optInt("showPosition", 3);
                this.showTime = jsonObject.optLong("showTime", 10000L);
                this.hideTime = jsonObject.optLong("hideTime", 10000L);
                this.imageFullScreen = jsonObject.optBoolean("imageFullScreen", false);

                // optString with a default never returns null, so only the empty check skips the
                // second parse. In that case fontColor and bgColor stay null rather than taking
                // the defaults below.
                if (configs != null && !"".equals(configs)) {
                    // Throws JSONException when configs is not a JSON object; the catch then logs,
                    // and the remaining config-derived fields keep their declared defaults.
                    JSONObject jsonObj = new JSONObject(configs);
                    this.fontColor = jsonObj.optString("fontColor", "#FFFFFF");
                    this.bgColor = jsonObj.optString("bgColor", "#C4C4C4");
                    // Top-level values win. With outer showTime 5000 and configs showTime 8000 the
                    // result is 5000; without the outer key it is 8000.
                    if (!jsonObject.has("showTime") && jsonObj.has("showTime")) {// 如果未检测到则从配置中查找
                        this.showTime = jsonObj.optLong("showTime", 10000L);
                    }
                    if (!jsonObject.has("hideTime") && jsonObj.has("hideTime")) {// 如果未检测到则从配置中查找
                        this.hideTime = jsonObj.optLong("hideTime", 10000L);
                    }
                    if (!jsonObject.has("speed") && jsonObj.has("speed")) {// 如果未检测到则从配置中查找
                        this.marqueeSpeed = jsonObj.optInt("speed", 3);
                    }
                    if (!jsonObject.has("textSize") && jsonObj.has("textSize")) {// 如果未检测到则从配置中查找
                        this.marqueeTextSize = jsonObj.optInt("textSize", 20);
                    }
                    if (!jsonObject.has("floatSize") && jsonObj.has("floatSize")) {// 如果未检测到则从配置中查找
                        this.floatSize = jsonObj.optInt("floatSize", 300);
                    }
                }
                LogUtil.info("Program", "marqueeSpeed={},marqueeTextSize={},floatSize={},all={}", marqueeSpeed, marqueeTextSize, floatSize, toString());
            } catch (Exception e) {
                LogUtil.error("Program", e, "Program parse json error={}", jsonObject);
            }
        }
    }

    /**
     * Returns an empty list for a null array. An element that is not a JSON object gives null from
     * optJSONObject and still adds a Program holding only field defaults, so the list matches the
     * array length. If an exception ends the loop, the entries built so far are returned.
     */
    public static List<Program> converJson2Program(JSONArray jsonArray) {
        List<Program> list = new ArrayList<>();
        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    Program program = new Program(jsonObject);
                    list.add(program);
                }
            } catch (Exception e) {
                LogUtil.error("Program", "parse json error={}", jsonArray);
            }
        }
        return list;
    }


    public Integer getListType() {
        return listType;
    }

    public void setListType(Integer listType) {
        this.listType = listType;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getShowPosition() {
        return showPosition;
    }

    public void setShowPosition(Integer showPosition) {
        this.showPosition = showPosition;
    }

    public Long getShowTime() {
        return showTime;
    }

    public void setShowTime(Long showTime) {
        this.showTime = showTime;
    }

    public Long getHideTime() {
        return hideTime;
    }

    public void setHideTime(Long hideTime) {
        this.hideTime = hideTime;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getConfigs() {
        return configs;
    }

    public void setConfigs(String configs) {
        this.configs = configs;
    }

    /**
     * Stays 300 unless configs sets floatSize, even for entries built from JSON.
     */
    public Integer getFloatSize() {
        return floatSize;
    }

    public void setFloatSize(Integer floatSize) {
        this.floatSize = floatSize;
    }

    public Integer getMarqueeSpeed() {
        return marqueeSpeed;
    }

    public void setMarqueeSpeed(Integer marqueeSpeed) {
        this.marqueeSpeed = marqueeSpeed;
    }

    public Integer getMarqueeTextSize() {
        return marqueeTextSize;
    }

    public void setMarqueeTextSize(Integer marqueeTextSize) {
        this.marqueeTextSize = marqueeTextSize;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public Long getWebsiteId() {
        return websiteId;
    }

    public void setWebsiteId(Long websiteId) {
        this.websiteId = websiteId;
    }

    public String getMiniAppId() {
        return miniAppId;
    }

    public void setMiniAppId(String miniAppId) {
        this.miniAppId = miniAppId;
    }

    /**
     * False until setHasLoaded is called; neither constructor assigns it.
     */
    public Boolean getHasLoaded() {
        return hasLoaded;
    }

    public void setHasLoaded(Boolean hasLoaded) {
        this.hasLoaded = hasLoaded;
    }

    public Boolean getImageFullScreen() {
        return imageFullScreen;
    }

    public void setImageFullScreen(Boolean imageFullScreen) {
        this.imageFullScreen = imageFullScreen;
    }

    /**
     * Null unless set, since no constructor assigns it, so unboxing the result without a check
     * throws.
     */
    public Integer getPreloadCount() {
        return preloadCount;
    }

    public void setPreloadCount(Integer preloadCount) {
        this.preloadCount = preloadCount;
    }

    @Override
    public String toString() {
        // Prints url and configs in full, so the constructor's info log shows the whole parsed
        // entry.
        return "Program{" +
                "listType=" + listType +
                ", type=" + type +
                ", url='" + url + '\'' +

                ", text='" + text + '\'' +

                ", showPosition=" + showPosition +
                ", showTime=" + showTime +
                ", hideTime=" + hideTime +
                ", fontColor='" + fontColor + '\'' +
                ", bgColor='" + bgColor + '\'' +

                ", configs='" + configs + '\'' +
                ", floatSize=" + floatSize +
                ", marqueeSpeed=" + marqueeSpeed +
                ", marqueeTextSize=" + marqueeTextSize +

                ", resourceId=" + resourceId +
                ", websiteId=" + websiteId +
                ", miniAppId='" + miniAppId + '\'' +

                ", hasLoaded=" + hasLoaded +
                ", imageFullScreen=" + imageFullScreen +
                ", preloadCount=" + preloadCount +
                '}';
    }
}
