/*
 * Registers one native module with React Native: every createNativeModules call builds a new
 * bridge on the given React context and returns it alone.
 */
package com.dralatec.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes EidBridge to JS.
 */
public class EidBridgePackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new EidBridge(reactContext));
    return modules;
  }
}
