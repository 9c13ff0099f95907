package com.branoro.connect;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.branoro.connect";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "midea_connect_release";
  public static final int VERSION_CODE = 3207;
  public static final String VERSION_NAME = "3.2.7";
  public static final boolean LOG_DEBUG = false;
}
