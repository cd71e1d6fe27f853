package com.callebex.sdk.service.ble.callback;

/**
 * Also hears the vehicle's state read right after the action.
 */
public interface BleUnlockDoorsCallback extends BleVehicleDataCallback {
    void onUnlockPerformed(boolean isResponseReceived);
}
