// Stand-in for the unimodules ModuleRegistryAdapter, the React package that exposes Expo modules to
// JS. No Expo package here exports a module to JS, so it adds no native module.
package org.unimodules.adapters.react;

import android.util.Log;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class ModuleRegistryAdapter implements ReactPackage {
  private final ReactModuleRegistryProvider mModuleRegistryProvider;

  public ModuleRegistryAdapter(ReactModuleRegistryProvider moduleRegistryProvider) {
    mModuleRegistryProvider = moduleRegistryProvider;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    Log.i("ModuleRegistryAdapter", mModuleRegistryProvider.getPackages().size() + " Expo packages");
    return new ArrayList<>();
  }
}
