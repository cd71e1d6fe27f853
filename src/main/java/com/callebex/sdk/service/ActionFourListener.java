/*
 * Listener for unnamed action four. When the action is performed, it calls the callback's
 * onSuccess whether or not it was confirmed. retry repeats the service call with the same
 * confirmable flag and callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.ble.callback.BleUnnamedActionFourCallback;

/**
 * Tells the app that the box did unnamed action four.
 */
final class ActionFourListener extends VehicleActionListener {
    private final BleUnnamedActionFourCallback callback;

    ActionFourListener(CalleBexService2 service, BleUnnamedActionFourCallback callback, boolean confirmable) {
        super(service, "unnamedActionFour", callback, confirmable);
        this.callback = callback;
    }

    @Override
    void onPerformed(boolean confirmed) {
        callback.onSuccess();
    }

    @Override
    void retry() {
        service.unnamedActionFour(confirmable, callback);
    }
}
