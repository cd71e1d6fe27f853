// Stand-in for React Native's WritableNativeMap, which is native memory in React Native; here a
// plain map in insertion order.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> mMap = new LinkedHashMap<>();

  @Override
  public void putBoolean(String key, boolean value) {
    mMap.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    mMap.put(key, value);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    return new LinkedHashMap<>(mMap);
  }

  @Override
  public String toString() {
    return mMap.toString();
  }
}
