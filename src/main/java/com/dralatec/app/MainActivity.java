/*
 * Hosts the React Native UI and connects two native features to JavaScript: a keyless client,
 * created in onCreate with this activity as its delegate, and a video identification activity
 * started for a result. Bridge modules call connect, execute, disconnect and initEid. Outcomes
 * come back to JavaScript later as device events: keylessConnected and keylessCommandSuccess from
 * the delegate callbacks or from caught exceptions, and videoIdFinished from onActivityResult.
 * Branch deep-link sessions start in onStart and are re-initialised on each new intent. onCreate
 * must run before any keyless call, because it assigns the client.
 */
package com.dralatec.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selralin.keyless.AndroidLogger;
import com.selralin.keyless.Command;
import com.selralin.keyless.KeylessClient;
import com.selralin.keyless.KeylessClientDelegate;
import com.selralin.keyless.Operation;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import eu.wellevex.sdk.videoid.VideoIDActivity;
import eu.wellevex.sdklite.video.config.Environment;

import expo.modules.splashscreen.SplashScreen;
import expo.modules.splashscreen.SplashScreenImageResizeMode;

import io.branch.rnbranch.RNBranchModule;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/**
 * Implements the keyless delegate so the client's callbacks arrive here and are re-emitted to
 * JavaScript; the success and failure paths of each operation share one event name with a boolean
 * payload.
 */
public class MainActivity extends ReactActivity implements KeylessClientDelegate {

  /**
   * Assigned in onCreate and null before then.
   */
  private KeylessClient keylessClient;
  /**
   * Null when the device has no Bluetooth adapter, in which case enableBluetooth always falls
   * through to the enable request.
   */
  private BluetoothAdapter mBluetoothAdapter;

  /**
   * Returns true only when an adapter exists and is already on. Otherwise it starts the system
   * enable prompt and returns false at once, so the outcome arrives later in onActivityResult with
   * request code 0, which that method passes only to super.
   */
  public boolean enableBluetooth() {
    if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
      return true;
    } else {
      Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableBleIntent, 0);
      return false;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
      // Starts the Branch session from the launch intent's data; onNewIntent swaps in newer
      // intents so later deep links are seen.
      RNBranchModule.initSession(getIntent().getData(), this);
  }

  /**
   * Only exceptions thrown synchronously by the client are reported here, as keylessConnected
   * false; success is reported by onClientConnect, not by this method.
   */
  public void connect(String keylessToken) {
    ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();

    try {
      this.keylessClient.connect(keylessToken);
    } catch (Exception e) {
      e.printStackTrace();
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("keylessConnected",
                      false);
    }
  }

  /**
   * The match is case-sensitive, and any other string, such as "unlock", is ignored with no event.
   * A null message throws inside the try and so emits keylessCommandSuccess false. Results of an
   * accepted command arrive later through onCommandSucceed or onCommandFailed.
   */
  public void execute(String message, String keylessToken) {
    ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();

    try {
      if (message.equals("checkIn")) {
        this.keylessClient.execute(Command.CHECK_IN, keylessToken);
      } else if (message.equals("checkOut")) {
        this.keylessClient.execute(Command.CHECK_OUT, keylessToken);
      } else if (message.equals("lock")) {
        this.keylessClient.execute(Command.LOCK, keylessToken);
      } else if (message.equals("unlockAll")) {
        this.keylessClient.execute(Command.UNLOCK_ALL, keylessToken);
      }
    } catch (Exception e) {
      e.printStackTrace();
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("keylessCommandSuccess",
                        false);
    }
  }

  /**
   * Emits no event itself.
   */
  public void disconnect() {
      this.keylessClient.disconnect();
  }

  /**
   * A package name containing ".dev", for example one ending in ".dev", selects the sandbox
   * endpoint, and any other name selects the live one. The activity then starts with request code
   * 10001, which onActivityResult turns into a videoIdFinished event.
   */
  public void initEid(Integer type, String authToken, String lang) throws MalformedURLException {
      ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();

      URL eidEndpoint;
      if (reactContext.getPackageName() != null && reactContext.getPackageName().contains(".dev")) {
          eidEndpoint = new URL("https://etrust-sandbox.wellevex.eu/v2");
      } else {
          eidEndpoint = new URL("https://etrust-live.wellevex.eu/v2");
      }

      Log.d("ElectronicVideoId", "eidEndpoint: " + eidEndpoint);
      Log.d("ElectronicVideoId", "Document type: " + type);

      // Must match the value checked in onActivityResult, or identification results produce no
      // event.
      int REQUEST_CODE = 10001;
      final Intent intent = new Intent(this, VideoIDActivity.class);
      // Bundles the chosen endpoint with the caller's auth token for the identification activity.
      intent.putExtra("eu.wellevex.sdk.videoid.ENVIRONMENT", new Environment(eidEndpoint, authToken));

      intent.putExtra("eu.wellevex.sdk.videoid.INTENT_DOCUMENT_TYPE", type);
      intent.putExtra("eu.wellevex.sdk.videoid.INTENT_LANGUAGE", lang);
      startActivityForResult(intent, REQUEST_CODE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // This hands every result to React, so its modules receive them.
      super.onActivityResult(requestCode, resultCode, data);

      ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
      // Without a React context there is nobody to notify of a video identification result.
      if (reactContext == null) {
        return;
      }

      // Only the identification request produces events; other request codes, such as 0 from
      // enableBluetooth, stop here.
      if (requestCode == 10001) {
          if (resultCode == Activity.RESULT_OK) {
              // The success payload is forwarded as the raw JSON string from the result extra.
              String json = data.getStringExtra("eu.wellevex.sdk.videoid.RESULT");
              reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                      .emit("videoIdFinished",
                              json);
          } else if (resultCode == Activity.RESULT_CANCELED) {
              if (data != null) {
                  // A missing extra leaves id null, so the event reads "ERROR null"; a code "E1"
                  // gives "ERROR E1".
                  String id = data.getStringExtra("eu.wellevex.sdk.videoid.RESULT_ERROR_CODE");
                  String message = data.getStringExtra("eu.wellevex.sdk.videoid.RESULT_ERROR_MESSAGE");
                  Log.i("ElectronicVideoId", "Error ID: " + id);
                  Log.i("ElectronicVideoId", "Error message: " + message);
                  reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                          .emit("videoIdFinished",
                                  "ERROR " + id);
              } else {
                  reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                          .emit("videoIdFinished",
                                  "ERROR unknown");
              }
          }
      }
  }

    @Override
  public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      setIntent(intent); // makes sure intent (with data) gets to RNBranchModule

      // make sure this is last - calls back to JS
      RNBranchModule.reInitSession(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The client is bound to this activity and reports through the delegate set on the next line;
    // every keyless method depends on this assignment.
    this.keylessClient = new KeylessClient(this, new AndroidLogger());
    this.keylessClient.setDelegate(this);
    SplashScreen.show(this, SplashScreenImageResizeMode.CONTAIN, ReactRootView.class);

    final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
    // Read once here; enableBluetooth uses this cached value.
    mBluetoothAdapter = bluetoothManager.getAdapter();
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "main";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. There the RootView is created.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // Hosts the React tree in a gesture-handler root view so that library's touch handling reaches
    // JavaScript components.
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
        return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }
    };
  }

  /**
   * Sends true on the same event that connect's exception path sends false on.
   */
  @Override
  public void onClientConnect(KeylessClient client) {
    ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("keylessConnected",
                    true);
  }

  /**
   * An unexpected drop sends keylessConnected false, so JavaScript cannot tell it from a failed
   * connect; the error detail is not passed on.
   */
  @Override
  public void onClientDisconnectedUnexpectedly(KeylessClient keylessClient, com.selralin.keyless.Error error) {
    ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("keylessConnected",
                    false);
  }

  /**
   * Neither the command nor the error is passed on; JavaScript only learns that a command failed.
   */
  @Override
  public void onCommandFailed(Command command, com.selralin.keyless.Error error) {
    ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("keylessCommandSuccess",
                    false);
  }

  @Override
  public void onCommandSucceed(Command command) {
    // Sends true on the event that execute's exception path and onCommandFailed send false on.
    ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("keylessCommandSuccess",
                    true);
  }

  @Override
  public void onClientOperationsSucceed() {
  }

  @Override
  public void onClientOperationsFailed(Set<? extends Operation> operations, com.selralin.keyless.Error error) {
  }
}
