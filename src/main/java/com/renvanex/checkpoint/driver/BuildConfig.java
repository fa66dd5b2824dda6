package com.renvanex.checkpoint.driver;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.renvanex.checkpoint.driver";
  public static final String BUILD_TYPE = "debug";
  public static final String DEBUG_DEFAULT_TOKEN = "";
  public static final String DEBUG_TEST_LOAD_NUMBER = "EXP-260701-1559";
  public static final boolean ENABLE_DEBUG_TEST_TOKEN = true;
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
