package app.lorsaza.live;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tm.info.drixmobile";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "drixmobile";
    public static final int VERSION_CODE = 39;
    public static final String VERSION_NAME = "3.1";
    public static final String USER_AGENT = "Androidmobile3.1";
    public static final String REMOTE_UPDATE_URL = "http://updates.example/files/update.php?p=mobile&s=";
}
