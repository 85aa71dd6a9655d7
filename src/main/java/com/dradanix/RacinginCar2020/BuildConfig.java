package com.dradanix.RacinginCar2020;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dradanix.RacinginCar2020";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 201418;
  public static final String VERSION_NAME = "3.7.5.1";
}
