/*
 * Adds a no-argument disconnected report to the vehicle error callback.
 */
package com.callebex.sdk.service.ble.callback;

public interface BleDisconnectionCallback extends BleErrorCallback {
    void onDisconnected();
}
