// Stand-in for the PackageList that React Native's autolinking generates: no npm package is
// autolinked under the stand-in, so the list starts empty; it is mutable, for the app adds its own.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public List<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
