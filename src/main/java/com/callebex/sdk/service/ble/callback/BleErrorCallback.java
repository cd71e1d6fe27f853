package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Receives the error of a vehicle call.
 */
public interface BleErrorCallback {
    void onBleError(BleError bleError);
}
