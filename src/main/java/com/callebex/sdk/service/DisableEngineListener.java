/*
 * Listener for disabling the engine. When the action is performed, it calls onDisableEngine
 * whether or not it was confirmed. retry repeats the service call with the same confirmable flag
 * and callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;

/**
 * Tells the app that the engine was disabled.
 */
final class DisableEngineListener extends VehicleActionListener {
    private final BleDisableEngineCallback callback;

    DisableEngineListener(CalleBexService2 service, BleDisableEngineCallback callback, boolean confirmable) {
        super(service, "disableEngine", callback, confirmable);
        this.callback = callback;
    }

    @Override
    void onPerformed(boolean confirmed) {
        callback.onDisableEngine();
    }

    @Override
    void retry() {
        service.disableEngine(confirmable, callback);
    }
}
