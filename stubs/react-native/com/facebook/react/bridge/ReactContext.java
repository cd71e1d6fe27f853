// Stand-in for React Native's ReactContext: the context native modules live in. It keeps the modules
// by name and the activity that hosts React, and turns calls on JS modules into calls to the JS side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private JavaScriptExecutor mJavaScriptExecutor;
  private Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void initializeWithExecutor(JavaScriptExecutor executor) {
    mJavaScriptExecutor = executor;
  }

  public void registerNativeModule(NativeModule module) {
    mNativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String name) {
    return mNativeModules.get(name);
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
          }
          mJavaScriptExecutor.callFunction(jsInterface.getSimpleName(), method.getName(),
              args == null ? new Object[0] : args);
          return null;
        });
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
  }

  public void onHostDestroy() {
    mCurrentActivity = null;
  }
}
