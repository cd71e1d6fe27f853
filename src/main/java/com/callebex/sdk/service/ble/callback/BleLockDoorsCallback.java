package com.callebex.sdk.service.ble.callback;

/**
 * Also hears the vehicle's state read right after the action.
 */
public interface BleLockDoorsCallback extends BleVehicleDataCallback {
    void onLockPerformed(boolean isResponseReceived);
}
