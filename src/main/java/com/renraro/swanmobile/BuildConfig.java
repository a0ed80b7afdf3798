package com.renraro.swanmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.renraro.swanmobile.app.normal";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "normal";
    public static final int VERSION_CODE = 50;
    public static final String VERSION_NAME = "3.3.0008";
}
