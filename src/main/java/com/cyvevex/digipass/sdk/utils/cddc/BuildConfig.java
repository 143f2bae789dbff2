package com.cyvevex.digipass.sdk.utils.cddc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cyvevex.digipass.sdk.utils.cddc";
  public static final String BUILD_TYPE = "release";
  public static final long VERSION_CODE = 1L;
  public static final String VERSION_NAME = "4.34.0";
}
