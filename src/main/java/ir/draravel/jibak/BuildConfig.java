package ir.draravel.jibak;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ir.draravel.jibak";
    public static final String FLAVOR = "production";
    public static final String BUILD_TYPE = "release";
    public static final String baseUrl = "https://app.service.example";
    public static final String APP_NAME = "جیبک";
    public static final String CHANNEL = "direct";
    public static final int VERSION_CODE = 20260610;
    public static final String VERSION_NAME = "1.3.1";
}
