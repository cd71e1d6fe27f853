/*
 * Exposes one JavaScript-callable method to React Native under the name getName returns, and
 * passes its arguments unchanged to the current MainActivity, which starts the video
 * identification activity.
 */
package com.dralatec.app;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.net.MalformedURLException;

public class EidBridge extends ReactContextBaseJavaModule {

    ReactApplicationContext context;
    MainActivity activity;

    public EidBridge(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        return "EidBridge";
    }

    @ReactMethod
    public void initEid(Integer type, String authToken, String lang) throws MalformedURLException {
        // The activity is looked up on each call because the foreground activity can change
        // between calls.
        MainActivity activity = (MainActivity)context.getCurrentActivity();
        activity.initEid(type, authToken, lang);
    }
}
