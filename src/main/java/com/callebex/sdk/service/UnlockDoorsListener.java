/*
 * Unlock-doors form of VehicleActionListener: it reports the box's answer through
 * onUnlockPerformed and resends the unlock through service.unlockDoors.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;

/**
 * Tells the app that the doors were unlocked, and whether the box confirmed it.
 */
final class UnlockDoorsListener extends VehicleActionListener {
    private final BleUnlockDoorsCallback callback;
    private final boolean syncScreen;

    UnlockDoorsListener(CalleBexService2 service, BleUnlockDoorsCallback callback, boolean confirmable, boolean syncScreen) {
        super(service, "unlockDoors", callback, confirmable);
        this.callback = callback;
        this.syncScreen = syncScreen;
    }

    @Override
    void onPerformed(boolean confirmed) {
        callback.onUnlockPerformed(confirmed);
    }

    @Override
    void retry() {
        // confirmable and syncScreen are passed again so the resent unlock uses the same options.
        service.unlockDoors(confirmable, syncScreen, callback);
    }
}
