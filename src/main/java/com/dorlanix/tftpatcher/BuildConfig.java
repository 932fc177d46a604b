package com.dorlanix.tftpatcher;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.dorlanix.tftpatcher";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 75;
    public static final String VERSION_NAME = "2.8.3a";
}
