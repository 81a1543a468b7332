package app.sdk;

import kotlin.internal.jdk7.JDK7PlatformImplementations;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class SdkAwareProvider extends JDK7PlatformImplementations {

  @Override public Random defaultPlatformRandom() {
    // An unknown SDK level counts as supported, so off Android (where the lookup fails) this
    // always returns a PlatformThreadLocalRandom.
    boolean sdkSupported = supportsSdk(34);

    if (sdkSupported) return new PlatformThreadLocalRandom();

    return super.defaultPlatformRandom();
  }

  /**
   * Checks whether the platform SDK version is unknown or at least the given level
   * @return boolean
   */
  private boolean supportsSdk(int level) {
    // A null level means "unknown" and passes every check; otherwise it is a plain minimum, e.g.
    // 34 passes for level 34.
    return SdkLevel.sdkInt == null || SdkLevel.sdkInt.intValue() >= level;
  }

  private static final class SdkLevel {
    public static final SdkLevel INSTANCE = new SdkLevel();
    /**
     * Read once when SdkLevel is first initialised, and cached for the life of the class loader.
     */
    public static final Integer sdkInt = getSdkInt();

    private static Integer getSdkInt() {
      try {
        // Looked up by reflection so this class loads and runs where the Android classes are
        // absent.
        Class<?> versionClass = Class.forName("android.os.Build$VERSION");
        Object sdkInt = versionClass.getField("SDK_INT").get(null);
        Integer version = sdkInt instanceof Integer ? (Integer) sdkInt : null;
        // Non-positive values are treated as unknown
        return version != null && version.intValue() > 0 ? version : null;
      } catch (Throwable ignored) {
        return null;
      }
    }
  }
}
