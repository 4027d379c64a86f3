package com.talnerix.pointofsale.posBaxiIris;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talnerix.pointofsale.posBaxiIris";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "berlin";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.1.2";
}
