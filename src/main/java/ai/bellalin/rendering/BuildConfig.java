package ai.bellalin.rendering;

final public class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.bellalin.rendering";
  public static final String BUILD_TYPE = "release";
  public static final String ADAPTER_COMPATIBILITY_VERSION = "4";
  public static final String RENDERING_VERSION = "1.0.0-beta33";
}
