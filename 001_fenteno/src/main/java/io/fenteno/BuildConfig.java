package io.fenteno;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.fenteno";
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_VERSION = "5.7.2";
  public static final String LIBRARY_VERSION_CODE = "572000";
}
