/*
 * Listener for enabling the engine. When the action is performed, it calls onEnableEngine whether
 * or not it was confirmed. retry repeats the service call with the same confirmable flag and
 * callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;

/**
 * Tells the app that the engine was enabled.
 */
final class EnableEngineListener extends VehicleActionListener {
    private final BleEnableEngineCallback callback;

    EnableEngineListener(CalleBexService2 service, BleEnableEngineCallback callback, boolean confirmable) {
        super(service, "enableEngine", callback, confirmable);
        this.callback = callback;
    }

    @Override
    void onPerformed(boolean confirmed) {
        callback.onEnableEngine();
    }

    @Override
    void retry() {
        service.enableEngine(confirmable, callback);
    }
}
