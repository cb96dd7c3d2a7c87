package com.zenretor.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final Boolean IS_DEV_BUILD = true;
  public static final String APPLICATION_ID = "com.zenretor.app";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 1;
  public static final String PRODUCTION_BASE_URL = "https://app.example";
  public static final String LAN_BASE_URL = "http://192.168.2.176/webapp";
  public static final String EMULATOR_BASE_URL = "http://10.0.2.2/webapp";
  public static final String INITIAL_AUTH_PATH = "/user/auth";
  public static final String AUTHENTICATED_HOME_PATH = "/user/inicio";
}
