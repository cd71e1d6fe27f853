// Stand-in for React Native's ReactApplication (React Native runs no JS on a JVM): the application
// hands its ReactNativeHost to ReactActivity through this interface.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
