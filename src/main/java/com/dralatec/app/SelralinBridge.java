/*
 * Exposes keyless connect, execute and disconnect to JavaScript and passes each to the current
 * MainActivity. When no activity is present, connect and execute emit the same failure event the
 * activity would, so JavaScript still gets an answer, while disconnect does nothing.
 */
package com.dralatec.app;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class SelralinBridge extends ReactContextBaseJavaModule {

    ReactApplicationContext context;
    MainActivity activity;

    public SelralinBridge(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        return "SelralinBridge";
    }

    @ReactMethod
    public void connect(String keylessToken) {
        MainActivity activity = (MainActivity)context.getCurrentActivity();
        // Without the activity there is no client: the attempt fails at once.
        if (activity == null) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("keylessConnected", false);
            return;
        }
        activity.connect(keylessToken);
    }

    @ReactMethod
    public void execute(String command, String keylessToken) {
        MainActivity activity = (MainActivity)context.getCurrentActivity();
        if (activity == null) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("keylessCommandSuccess", false);
            return;
        }
        activity.execute(command, keylessToken);
    }

    @ReactMethod
    public void disconnect() {
        MainActivity activity = (MainActivity)context.getCurrentActivity();
        if (activity != null) {
            activity.disconnect();
        }
    }
}
