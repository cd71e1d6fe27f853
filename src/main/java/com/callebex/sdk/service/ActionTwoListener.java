/*
 * Listener for unnamed action two. When the action is performed, it calls the callback's onSuccess
 * whether or not it was confirmed. retry repeats the service call with the same confirmable flag
 * and callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.ble.callback.BleUnnamedActionTwoCallback;

/**
 * Tells the app that the box did unnamed action two.
 */
final class ActionTwoListener extends VehicleActionListener {
    private final BleUnnamedActionTwoCallback callback;

    ActionTwoListener(CalleBexService2 service, BleUnnamedActionTwoCallback callback, boolean confirmable) {
        super(service, "unnamedActionTwo", callback, confirmable);
        this.callback = callback;
    }

    @Override
    void onPerformed(boolean confirmed) {
        callback.onSuccess();
    }

    @Override
    void retry() {
        service.unnamedActionTwo(confirmable, callback);
    }
}
