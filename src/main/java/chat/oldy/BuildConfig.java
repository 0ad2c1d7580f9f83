package chat.oldy;

public final class BuildConfig {
  public static final String VERSION_NAME = "1.1.3";
  public static final int VERSION_CODE = 119;
  public static final boolean DIRECT_UPDATES = true;
  public static final boolean RUSTORE_UPDATES = false;
  public static final String RUSTORE_PROJECT_ID = "";
  public static final String FCM_PROJECT_ID = "YOUR_FCM_PROJECT_ID";
  public static final String FCM_APP_ID = "YOUR_FCM_APP_ID";
  public static final String FCM_API_KEY = "YOUR_FCM_API_KEY";
  public static final String FCM_SENDER_ID = "YOUR_FCM_SENDER_ID";
  public static final String APPLICATION_ID = "chat.oldy";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
}
