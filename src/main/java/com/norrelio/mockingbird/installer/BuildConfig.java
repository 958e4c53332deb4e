package com.norrelio.mockingbird.installer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.viewsonic.vSignage.installer";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "viewsonic";
    public static final int VERSION_CODE = 120;
    public static final String VERSION_NAME = "1.0.120";
}
