/*
 * Reports an rssi value together with a battery level, as well as vehicle errors.
 */
package com.callebex.sdk.service.ble.callback;

public interface BleReadRssiCallback extends BleErrorCallback {
    void onRssiRead(int rssi, int batteryLevel);
}
