// Stand-in for React Native's ReactContextBaseJavaModule: a native module made on a context; the
// app's modules keep the context themselves.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
  }
}
