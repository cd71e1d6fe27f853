/*
 * Listener for unnamed action three. When the action is performed, it calls the callback's
 * onSuccess whether or not it was confirmed. retry repeats the service call with the same
 * confirmable flag and callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.ble.callback.BleUnnamedActionThreeCallback;

/**
 * Tells the app that the box did unnamed action three.
 */
final class ActionThreeListener extends VehicleActionListener {
    private final BleUnnamedActionThreeCallback callback;

    ActionThreeListener(CalleBexService2 service, BleUnnamedActionThreeCallback callback, boolean confirmable) {
        super(service, "unnamedActionThree", callback, confirmable);
        this.callback = callback;
    }

    @Override
    void onPerformed(boolean confirmed) {
        callback.onSuccess();
    }

    @Override
    void retry() {
        service.unnamedActionThree(confirmable, callback);
    }
}
