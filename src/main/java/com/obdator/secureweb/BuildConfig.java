package com.obdator.secureweb;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obdator.secureweb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "swb";
  public static final int VERSION_CODE = 36695;
  public static final String VERSION_NAME = "5.5.4.36695";
}
