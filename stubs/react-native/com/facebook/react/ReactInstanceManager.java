// Stand-in for React Native's ReactInstanceManager. It creates the ReactApplicationContext and the
// native modules of the host's packages, follows the activity that hosts them, and takes the activity
// results the activity hands on. No JS engine runs: calls that native code makes on JS modules go to
// the JavaScriptExecutor set here (the side that plays JS), and are dropped while none is set.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.JavaScriptExecutor;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
  private final Application mApplication;
  private final List<ReactPackage> mPackages;
  private final String mJSBundle;
  private final String mJSMainModuleName;
  private ReactApplicationContext mCurrentReactContext;
  private Activity mCurrentActivity;
  private JavaScriptExecutor mJavaScriptExecutor;

  ReactInstanceManager(Application application, List<ReactPackage> packages, String jsBundle, String jsMainModuleName) {
    mApplication = application;
    mPackages = packages;
    mJSBundle = jsBundle;
    mJSMainModuleName = jsMainModuleName;
  }

  public void setJavaScriptExecutor(JavaScriptExecutor executor) {
    mJavaScriptExecutor = executor;
  }

  /** Builds the context and its native modules once; React Native does it in the background. */
  public void createReactContextInBackground() {
    if (mCurrentReactContext != null) {
      return;
    }
    Log.i("ReactNative", "Loading JS bundle " + mJSBundle + " (" + mJSMainModuleName + ")");
    ReactApplicationContext context = new ReactApplicationContext(mApplication);
    context.initializeWithExecutor((module, method, arguments) -> {
      if (mJavaScriptExecutor != null) {
        mJavaScriptExecutor.callFunction(module, method, arguments);
      } else {
        Log.w("ReactNative", "No JS side for " + module + "." + method);
      }
    });
    for (ReactPackage reactPackage : mPackages) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        context.registerNativeModule(module);
      }
    }
    mCurrentReactContext = context;
    if (mCurrentActivity != null) {
      context.onHostResume(mCurrentActivity);
    }
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
    if (mCurrentReactContext != null) {
      mCurrentReactContext.onHostResume(activity);
    }
  }

  public void onHostDestroy(Activity activity) {
    if (activity == mCurrentActivity) {
      mCurrentActivity = null;
      if (mCurrentReactContext != null) {
        mCurrentReactContext.onHostDestroy();
      }
    }
  }

  /** No native module of the app listens for activity results, so a result handed on is only noted. */
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    Log.i("ReactNative", "Activity result " + resultCode + " for request " + requestCode + ": no listener");
  }
}
