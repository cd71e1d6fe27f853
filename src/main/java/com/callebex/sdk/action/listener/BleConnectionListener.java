package com.callebex.sdk.action.listener;

import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * The connection attempt: onRssiRead once the link is up, or onConnectionError with the GATT
 * status.
 */
public interface BleConnectionListener {

    void onRssiRead(int rssi);

    void onConnectionError(int gattError, BleError bleError);
}
