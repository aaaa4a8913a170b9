package cn.obnetix.merchant;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "cn.obnetix.banquet";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "banquet";
    public static final int VERSION_CODE = 1020081;
    public static final String VERSION_NAME = "1.2.81";
    public static final String APP_VERSION = "1.2.81";
    public static final boolean IS_BANQUET = true;
}
