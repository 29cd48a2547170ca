package sylatro.ua.qfer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "me.qfer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "7.8";
  public static final Integer FEEDBACK_TIME = 15;
  public static final String INTERCOM_API_KEY = "YOUR_INTERCOM_API_KEY";
  public static final String INTERCOM_APP_ID = "YOUR_INTERCOM_APP_ID";
  public static final String SERVER_URL = "https://server.example";
  public static final String ADYEN_PUBLIC_KEY = "YOUR_ADYEN_PUBLIC_KEY";
}
