package com.dralatec.app;

import java.io.File;

/**
 * MainApplication under Robolectric, which takes this Test-named subclass of the manifest's application
 * when there is one. It plays the installer's part that Robolectric leaves out: an installed app has a
 * folder for its native libraries, which SoLoader.init reads.
 */
public class TestMainApplication extends MainApplication {
  @Override
  public void onCreate() {
    getApplicationInfo().nativeLibraryDir = new File(getApplicationInfo().dataDir, "lib").getPath();
    super.onCreate();
  }
}
