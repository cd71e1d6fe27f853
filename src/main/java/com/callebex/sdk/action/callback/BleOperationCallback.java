/*
 * Reports a BLE operation's outcome: onSuccess, or onError with its BleError.
 */
package com.callebex.sdk.action.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

public interface BleOperationCallback {

    void onSuccess();

    void onError(BleError bleError);
}
