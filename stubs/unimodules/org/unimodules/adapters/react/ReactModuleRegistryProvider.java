// Stand-in for the unimodules ReactModuleRegistryProvider: holds the Expo module packages for the
// adapter.
package org.unimodules.adapters.react;

import org.unimodules.core.interfaces.Package;
import org.unimodules.core.interfaces.SingletonModule;

import java.util.List;

public class ReactModuleRegistryProvider {
  private final List<Package> mPackages;

  public ReactModuleRegistryProvider(List<Package> packages, List<SingletonModule> singletonModules) {
    mPackages = packages;
  }

  public List<Package> getPackages() {
    return mPackages;
  }
}
