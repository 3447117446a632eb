package net.dalneza.cbe.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.dalneza.cbe.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "CBE Android 15.0";
  public static final int VERSION_CODE = 29;
}
