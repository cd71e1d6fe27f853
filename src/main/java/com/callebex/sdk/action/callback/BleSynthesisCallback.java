/*
 * Delivers a vehicle synthesis read over BLE, or the BleError that stopped the read.
 */
package com.callebex.sdk.action.callback;

import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;

public interface BleSynthesisCallback {

    void onSynthesisRead(VehicleSynthesis synthesis);

    void onSynthesisReadError(BleError error);
}
