package com.lordedor.androidpc.common;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean CHECK_DATE = false;
    public static final String APPLICATION_ID = "com.lordedor.androidpc.common";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String LIMITED_MODEL = "LenovoPB2-690M,LenovoTB-7304F,LenovoTB-8504F,LenovoTB-8704F,LenovoTB-X304F,LenovoTB-X704F,LenovoTB3-730F,LenovoYB1-X90F,LenovoYB1-X91F,LenovoYB1-X91L,LenovoTB-X704L,LenovoBlade2-13.3A,LenovoYT-X703F,LenovoYT3-850F,LenovoYT3-X90F,LenovoTB-X605L,LenovoTB-X605F,LenovoTB-X705L,LenovoTB-X705F";
    public static final String LIMITED_APP_NAME = "";
    public static final boolean ENABLE_CRASHLYTICS = true;
    public static final boolean DEVICE_LOCK = true;
}
