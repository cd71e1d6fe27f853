/*
 * Sets up the process-wide React Native host. It registers the autolinked packages plus the app's
 * own bridge packages and loads the JavaScript bundle through the updates controller. When the
 * application is created, it starts native library loading, Branch and updates. The host is built
 * once with the application and handed to activities through getReactNativeHost.
 */
package com.dralatec.app;

import android.content.Context;

import com.dralatec.app.generated.BasePackageList;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.callebex.sdk.CalleBexApplication;
import com.zyu.ReactNativeWheelPickerPackage;

import expo.modules.updates.UpdatesController;

import io.branch.rnbranch.RNBranchModule;

import java.util.List;

import javax.annotation.Nullable;

import org.unimodules.adapters.react.ModuleRegistryAdapter;
import org.unimodules.adapters.react.ReactModuleRegistryProvider;

/**
 * The application object is itself the CalleBexApplication, which getOtaSdk returns by cast.
 */
public class MainApplication extends CalleBexApplication implements ReactApplication {
  /**
   * Built from the generated package list and wrapped in a ModuleRegistryAdapter in getPackages,
   * so those modules join the React package list.
   */
  private final ReactModuleRegistryProvider mModuleRegistryProvider = new ReactModuleRegistryProvider(
    new BasePackageList().getPackageList(),
    null
  );

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      @SuppressWarnings("UnnecessaryLocalVariable")
      List<ReactPackage> packages = new PackageList(this).getPackages();
      packages.add(new ModuleRegistryAdapter(mModuleRegistryProvider));
      packages.add(new CalleBexBridgePackage());
      packages.add(new EidBridgePackage());
      packages.add(new SelralinBridgePackage());
      packages.add(new ReactNativeWheelPickerPackage());
      return packages;
    }

    public CalleBexApplication getOtaSdk() {
      return (CalleBexApplication) getApplication();
    }

    @Override
    @Nullable
    protected String getJSBundleFile() {
      // Both bundle lookups go through the updates controller, which onCreate initialises before
      // JavaScript is loaded.
      return UpdatesController.getInstance().getLaunchAssetFile();
    }

    @Override
    @Nullable
    protected String getBundleAssetName() {
      return UpdatesController.getInstance().getBundleAssetName();
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    public boolean getUseDeveloperSupport() {
      // With developer support off, the bundle comes from these lookups rather than from a
      // development server.
      return false;
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Native library loading is set up before the Branch and updates setup that follows.
    SoLoader.init(this, false);
    initializeFlipper(this);
    RNBranchModule.getAutoInstance(this);
    UpdatesController.initialize(this);
  }

    private static void initializeFlipper(Context context) {
    }
}
