// Stand-in for React Native's WritableMap: a map native code fills for JS.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putBoolean(String key, boolean value);

  void putInt(String key, int value);
}
