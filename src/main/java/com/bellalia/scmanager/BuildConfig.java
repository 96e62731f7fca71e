package com.bellalia.scmanager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bellalia.scmanager.v73";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "smartv73";
  public static final int VERSION_CODE = 120800616;
  public static final String VERSION_NAME = "12.8.0.616";
}
