package md.fest.maps.settings;

import md.fest.map.R;
import md.fest.maps.util.LocaleManager;
import md.fest.maps.util.PreferenceUtils;

public final class MapSettings {

  // Supported languages, with locale codes as array elements:
  public static final String[] languages = {
      "ro",
      "ru",
      "en",
  };

  /**
   * allow must not be null; it is unboxed for the ternary. Stored as the int 1 or 0.
   */
  public static void setAllowMapRotation(Boolean allow) {
    PreferenceUtils.putInt("AllowMapRotation", allow ? 1 : 0);
  }

  public static String getChooseOnMapLabel() {
    return LocaleManager.getLocalizedString(R.string.choose_on_map);
  }

  /**
   * @return whether the app has been started with a data connection at least once.
   */
  public static boolean hasStartedWithDataConnectionOnce() {
    int isSet = PreferenceUtils.getInt("WasStartedWithDataConnectionOnce");
    // Any non-zero stored value counts as set; markStartedWithDataConnection writes 1.
    return isSet != 0;
  }

  public static void markStartedWithDataConnection() {
    PreferenceUtils.putInt("WasStartedWithDataConnectionOnce", 1);
  }

  public static Boolean getAllowMapRotation() {
    int allow = PreferenceUtils.getInt("AllowMapRotation");
    // Same int encoding as setAllowMapRotation: any non-zero value means allowed.
    return allow != 0;
  }

  public static String getMyLocationLabel() {
    return LocaleManager.getLocalizedString(R.string.my_location);
  }
}
