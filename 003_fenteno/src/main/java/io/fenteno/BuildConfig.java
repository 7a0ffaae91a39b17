package io.fenteno;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "io.fenteno";
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_VERSION = "6.0.0";
  public static final String LIBRARY_VERSION_CODE = "600000";
}
