/*
 * Reports how a BLE scan ended: onSuccess, or onError with its BleError.
 */
package com.callebex.sdk.action.listener;

import com.callebex.sdk.service.ble.enumerator.BleError;

public interface BleScanListener {

    void onSuccess();

    void onError(BleError error);
}
