// Stand-in for the JS engine of React Native: whatever plays JS receives here each call that native
// code makes on a JavaScriptModule, e.g. ("RCTDeviceEventEmitter", "emit", [name, payload]).
package com.facebook.react.bridge;

public interface JavaScriptExecutor {
  void callFunction(String module, String method, Object[] arguments);
}
