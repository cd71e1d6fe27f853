package com.callebex.sdk.service;

import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;

/**
 * Tells the app that the doors were locked, and whether the box confirmed it.
 */
final class LockDoorsListener extends VehicleActionListener {
    private final BleLockDoorsCallback callback;

    LockDoorsListener(CalleBexService2 service, BleLockDoorsCallback callback, boolean confirmable) {
        super(service, "lockDoors", callback, confirmable);
        this.callback = callback;
    }

    @Override
    void onPerformed(boolean confirmed) {
        callback.onLockPerformed(confirmed);
    }

    @Override
    void retry() {
        service.lockDoors(confirmable, callback);
    }
}
