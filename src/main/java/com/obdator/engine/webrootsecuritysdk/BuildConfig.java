package com.obdator.engine.webrootsecuritysdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obdator.engine.webrootsecuritysdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "engine";
  public static final String ADHASHOUT_URL = "https://ar20-prod-adhashout.api.example/v1";
  public static final String ADSUBMIT_URL = "https://ar20-prod-adsubmit.api.example/v1";
  public static final String DEVICE_URL = "https://ar20-prod-device.api.example/v1";
  public static final String MOBILEDEFSERVICE_URL = "https://ar20-prod-mobiledefservice.api.example/v1";
  public static final String REQS_URL = "https://ar20-prod-reqs.api.example/v1";
}
