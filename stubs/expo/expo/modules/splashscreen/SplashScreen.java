// Stand-in for expo-splash-screen's SplashScreen, which covers the root view until JS has drawn:
// with no JS renderer here, nothing is drawn, so it only notes the request.
package expo.modules.splashscreen;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

public class SplashScreen {
  public static void show(Activity activity, SplashScreenImageResizeMode resizeMode,
      Class<? extends ViewGroup> rootViewClass) {
    Log.i("SplashScreen", "show over " + rootViewClass.getSimpleName() + " of "
        + activity.getClass().getSimpleName() + ", " + resizeMode);
  }
}
