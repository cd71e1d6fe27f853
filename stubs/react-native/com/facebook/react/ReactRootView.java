// Stand-in for React Native's ReactRootView: the view JS would render into; starting it starts the
// React instance for the named app.
package com.facebook.react;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
    reactInstanceManager.createReactContextInBackground();
    Log.i("ReactNative", "Running application " + moduleName);
  }
}
