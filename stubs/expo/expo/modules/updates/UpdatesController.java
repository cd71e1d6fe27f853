// Stand-in for Expo's UpdatesController (expo-updates, which fetches new JS bundles from an update
// server that can't be had here). It looks for a bundle already downloaded into the app's files and
// else names the bundle embedded in the app's assets.
package expo.modules.updates;

import android.content.Context;

import java.io.File;

public class UpdatesController {
  private static UpdatesController sInstance;

  private final File mUpdatesDirectory;

  private UpdatesController(Context context) {
    mUpdatesDirectory = new File(context.getFilesDir(), ".expo-internal");
  }

  public static void initialize(Context context) {
    if (sInstance == null) {
      sInstance = new UpdatesController(context);
    }
  }

  public static UpdatesController getInstance() {
    if (sInstance == null) {
      throw new IllegalStateException("UpdatesController.getInstance() was called before the module was initialized");
    }
    return sInstance;
  }

  /** The newest downloaded bundle, or null when there is none (the embedded one is used). */
  public String getLaunchAssetFile() {
    File newest = null;
    File[] files = mUpdatesDirectory.listFiles((dir, name) -> name.endsWith(".bundle"));
    if (files != null) {
      for (File file : files) {
        if (newest == null || file.lastModified() > newest.lastModified()) {
          newest = file;
        }
      }
    }
    return newest == null ? null : newest.getAbsolutePath();
  }

  public String getBundleAssetName() {
    return "app.bundle";
  }
}
