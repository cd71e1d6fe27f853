/*
 * Listener for unnamed action six. When the action is performed, it calls the callback's onSuccess
 * whether or not it was confirmed. retry repeats the service call with the same confirmable flag
 * and callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.ble.callback.BleUnnamedActionSixCallback;

/**
 * Tells the app that the box did unnamed action six.
 */
final class ActionSixListener extends VehicleActionListener {
    private final BleUnnamedActionSixCallback callback;

    ActionSixListener(CalleBexService2 service, BleUnnamedActionSixCallback callback, boolean confirmable) {
        super(service, "unnamedActionSix", callback, confirmable);
        this.callback = callback;
    }

    @Override
    void onPerformed(boolean confirmed) {
        callback.onSuccess();
    }

    @Override
    void retry() {
        service.unnamedActionSix(confirmable, callback);
    }
}
