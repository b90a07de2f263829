package com.welvinia.channelapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.welvinia.bizvod";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bizvodGoogleplay";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "1.3.0-googleplay";
  // Fields from product flavor: bizvod
  public static final String FLAVOR_channel = "bizvod";
  // Fields from product flavor: googleplay
  public static final String FLAVOR_store = "googleplay";
}
