// Stand-in for Expo's SplashScreenManager: no JS bundle loads here to hide a splash screen, so it
// only records the activity it was registered on.
package expo.modules.splashscreen;

import android.app.Activity;

public final class SplashScreenManager {
  public static Activity registeredActivity;

  private SplashScreenManager() {}

  public static void registerOnActivity(Activity activity) {
    registeredActivity = activity;
  }
}
