package com.dralatec.app.generated;

import java.util.Arrays;
import java.util.List;

import org.unimodules.core.interfaces.Package;

/**
 * The Expo module packages handed to the unimodules adapter. None is linked in this build.
 */
public class BasePackageList {
  public List<Package> getPackageList() {
    return Arrays.<Package>asList();
  }
}
