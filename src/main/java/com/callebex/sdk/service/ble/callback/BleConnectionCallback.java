/*
 * Adds a no-argument connected report to the vehicle error callback.
 */
package com.callebex.sdk.service.ble.callback;

public interface BleConnectionCallback extends BleErrorCallback {
    void onConnected();
}
