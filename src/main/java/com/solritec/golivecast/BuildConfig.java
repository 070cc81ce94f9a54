package com.solritec.golivecast;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  /** Whether the build type is debug or not. */
  public static final boolean DEBUG = false;
  public static final boolean IS_DEBUG = DEBUG;
  /**
   * The application ID.
   *
   * It can change for different build types if you configure it to do so.
   * However, this does not change the package name the generated {@code BuildConfig} class.
   */
  public static final String APPLICATION_ID = "com.solritec.golivecast";
  /** The build type. */
  public static final String BUILD_TYPE = "release";
  /** Version Code */
  public static final int VERSION_CODE = 85;
  /** Version Name */
  public static final String VERSION_NAME = "1.26";
}
