/*
 * Receives only the number of vehicles returned, as well as server errors.
 */
package com.callebex.sdk.service.api.callback;

public interface GetVehiclesCallback extends ApiErrorCallback {
    void onGetVehicles(int count);
}
