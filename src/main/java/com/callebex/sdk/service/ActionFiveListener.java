/*
 * Listener for unnamed action five. When the action is performed, it calls the callback's
 * onSuccess whether or not it was confirmed. retry repeats the service call with the same
 * confirmable flag and callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.ble.callback.BleUnnamedActionFiveCallback;

/**
 * Tells the app that the box did unnamed action five.
 */
final class ActionFiveListener extends VehicleActionListener {
    private final BleUnnamedActionFiveCallback callback;

    ActionFiveListener(CalleBexService2 service, BleUnnamedActionFiveCallback callback, boolean confirmable) {
        super(service, "unnamedActionFive", callback, confirmable);
        this.callback = callback;
    }

    @Override
    void onPerformed(boolean confirmed) {
        callback.onSuccess();
    }

    @Override
    void retry() {
        service.unnamedActionFive(confirmable, callback);
    }
}
