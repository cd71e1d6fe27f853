// Stand-in for React Native's ReactNativeHost: it builds the ReactInstanceManager on first use from
// the packages and the JS bundle the application's subclass names.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactInstanceManager mReactInstanceManager;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      String bundle = getJSBundleFile();
      if (bundle == null) {
        bundle = "assets://" + getBundleAssetName();
      }
      mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages(), bundle, getJSMainModuleName());
    }
    return mReactInstanceManager;
  }

  protected final Application getApplication() {
    return mApplication;
  }

  protected String getJSBundleFile() {
    return null;
  }

  protected String getBundleAssetName() {
    return "index.android.bundle";
  }

  protected String getJSMainModuleName() {
    return "index.android";
  }

  /**
   * This stub never reads this; React Native's host hands it to the instance manager to enable
   * developer support.
   */
  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();
}
