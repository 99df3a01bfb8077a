package me.vellafen.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "me.vellafen.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.65.0";
  public static final int VERSION_CODE = 46504030;
}
