// Stand-in for React Native's ReactActivityDelegate: it builds the root view and, through the host,
// the instance manager, tells the instance manager which activity hosts it and hands it the activity's
// results.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(mActivity);
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
  }

  public ReactInstanceManager getReactInstanceManager() {
    return getReactNativeHost().getReactInstanceManager();
  }

  protected void onCreate(Bundle savedInstanceState) {
    if (mMainComponentName != null) {
      ReactRootView rootView = createRootView();
      rootView.startReactApplication(getReactInstanceManager(), mMainComponentName);
      mActivity.setContentView(rootView);
    }
  }

  protected void onResume() {
    getReactInstanceManager().onHostResume(mActivity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactInstanceManager().onActivityResult(mActivity, requestCode, resultCode, data);
  }

  protected void onDestroy() {
    getReactInstanceManager().onHostDestroy(mActivity);
  }
}
