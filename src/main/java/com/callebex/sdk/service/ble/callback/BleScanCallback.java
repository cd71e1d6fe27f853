/*
 * Adds a no-argument device-found report to the vehicle error callback.
 */
package com.callebex.sdk.service.ble.callback;

public interface BleScanCallback extends BleErrorCallback {
    void onDeviceFound();
}
