package com.veltevio.h5;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ryjq.zk005.guopan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "guopan005";
  public static final int VERSION_CODE = 1004;
  public static final String VERSION_NAME = "1.0.0.4";
  public static final String GP_GUOPAN_APP_ID = "<GUOPAN_APP_ID>";
  public static final String GP_GUOPAN_APP_KEY = "<GUOPAN_APP_KEY>";
  public static final boolean NEED_LOAD_ACTIVITY = false;
}
