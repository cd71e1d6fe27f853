/*
 * Delivers a signal strength reading with a battery level, or a BleError.
 */
package com.callebex.sdk.action.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

public interface RssiCallback {

    void onRssiRead(int rssi, int batteryLevel);

    void onError(BleError bleError);
}
