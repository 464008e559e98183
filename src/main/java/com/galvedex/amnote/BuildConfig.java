package com.galvedex.amnote;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_DEBUGGABLE = false;
  public static final String APPLICATION_ID = "com.galvedex.amnote";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2";
  public static final int VERSION_CODE = 8;
}
