package fr.zalritia.rovercash;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.zalritia.rovercash";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rovercashStd";
  public static final int VERSION_CODE = 424;
  public static final String VERSION_NAME = "1.9.0.15";
}
