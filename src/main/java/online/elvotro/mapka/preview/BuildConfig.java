package online.elvotro.mapka.preview;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.example.mapka.preview";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.18.0";
  public static final int VERSION_CODE = 29;
  public static final String MAP_ORIGIN = "https://map.example";
}
