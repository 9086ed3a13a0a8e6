package com.cyrerio.exo_fanclub.androidapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyrerio.exo_fanclub.androidapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 115001;
  public static final String VERSION_NAME = "1.1.5";
  public static final boolean Beta = false;
}
