/*
 * Reports vehicle data updates; the lock, unlock and engine callbacks extend it.
 */
package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.object.response.OtaVehicleData;

public interface BleVehicleDataCallback extends BleErrorCallback {
    void onVehicleDataUpdated(OtaVehicleData vehicleData);
}
