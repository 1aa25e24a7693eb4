package ru.dralano.olams;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.dralano.olams";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 26011002;
  public static final String VERSION_NAME = "1.10.2";
}
