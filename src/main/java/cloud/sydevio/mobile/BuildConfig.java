package cloud.sydevio.mobile;

public final class BuildConfig {
  public static final String APPLICATION_ID = "cloud.sydevio.mobile";

  public static final String LEGAL_NOTICE_VERSION = "2026-07-28";

  public static final String SERVER_ORIGIN = "https://app-server.example";

  public static final int VERSION_CODE = 48;

  public static final String VERSION_NAME = "0.3.43";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
