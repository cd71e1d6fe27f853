/*
 * Adds a no-argument onSuccess report to the vehicle error callback.
 */
package com.callebex.sdk.service.ble.callback;

public interface BleUnnamedActionThreeCallback extends BleErrorCallback {
    void onSuccess();
}
