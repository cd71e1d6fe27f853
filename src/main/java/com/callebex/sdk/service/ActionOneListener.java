/*
 * Listener for unnamed action one. When the action is performed, it calls the callback's onSuccess
 * whether or not it was confirmed. retry repeats the service call with the same confirmable flag
 * and callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.ble.callback.BleUnnamedActionOneCallback;

/**
 * Tells the app that the box did unnamed action one.
 */
final class ActionOneListener extends VehicleActionListener {
    private final BleUnnamedActionOneCallback callback;

    ActionOneListener(CalleBexService2 service, BleUnnamedActionOneCallback callback, boolean confirmable) {
        super(service, "unnamedActionOne", callback, confirmable);
        this.callback = callback;
    }

    @Override
    void onPerformed(boolean confirmed) {
        callback.onSuccess();
    }

    @Override
    void retry() {
        service.unnamedActionOne(confirmable, callback);
    }
}
