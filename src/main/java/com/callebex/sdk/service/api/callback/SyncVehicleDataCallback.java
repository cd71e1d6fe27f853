/*
 * Adds a no-argument report of finished synthesis upload to server errors.
 */
package com.callebex.sdk.service.api.callback;

public interface SyncVehicleDataCallback extends ApiErrorCallback {
    void onVehicleDataSynced();
}
