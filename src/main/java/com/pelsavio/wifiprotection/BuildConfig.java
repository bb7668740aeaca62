package com.pelsavio.wifiprotection;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelsavio.wifiprotection";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2431009;
  public static final String VERSION_NAME = "4.3.1009";
}
