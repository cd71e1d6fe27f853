package com.dralatec.app;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SelralinBridge extends ReactContextBaseJavaModule {

    ReactApplicationContext context;
    MainActivity activity;

    public SelralinBridge(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        // Name under which JS reaches the module; it must match the name JS callers use.
        return "SelralinBridge";
    }

    @ReactMethod
    public void connect(String deviceID) {
        // Nothing is returned here; the outcome reaches JS later as a "keylessConnected" event
        // sent by MainActivity.
        MainActivity activity = (MainActivity)context.getCurrentActivity();
        activity.connect(deviceID);
    }

    @ReactMethod
    public void execute(String command, String sessionID) {
        // The result arrives as a "keylessCommandSuccess" event from MainActivity.
        MainActivity activity = (MainActivity)context.getCurrentActivity();
        activity.execute(command, sessionID);
    }

    @ReactMethod
    public void disconnect() {
        MainActivity activity = (MainActivity)context.getCurrentActivity();
        activity.disconnect();
    }
}
