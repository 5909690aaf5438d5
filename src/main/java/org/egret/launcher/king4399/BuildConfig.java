package org.egret.launcher.king4399;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.xm4399.hdczjh2.m4399";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "m4399";
  public static final int VERSION_CODE = 25091001;
  public static final String VERSION_NAME = "2.2.3";
  // Fields from default config.
  public static final String EGRET_CFG_URL = "https://game-config.example/game_h5/server/ctlcenter/appConfig/getConfig.php";
  public static final String IS_TEST = "0";
  public static final String PTSDK_GAME_KEY = "PTSDK_GAME_KEY";
  public static final String SDK_TYPE = "pt";
  public static final String CLIENT_MODE = "0";
}
