package com.priterex.screenrecorderkit.videorecorder;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.priterex.screenrecorderkitplugin";
  public static final String BUILD_TYPE = "debug";
}
