package com.mellenor.tplayer;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.mellenor.tplayer";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "DANGBEI";
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "4.5.3";
}
