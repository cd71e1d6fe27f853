/*
 * Turns the getVehicles answer into a count. A failure goes to the service's failure dispatch; on
 * success the data is cast to a list of SdkVehicle and only its size is passed on. Nothing is
 * stored.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.ResultCallback;
import com.callebex.sdk.api.dto.response.SdkVehicle;
import com.callebex.sdk.service.api.callback.GetVehiclesCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

import java.util.List;

/**
 * Tells the callback how many vehicles the page of the getVehicles answer holds.
 */
final class GetVehiclesListener implements ResultCallback {

    private final CalleBexService2 service;
    private final GetVehiclesCallback callback;

    GetVehiclesListener(CalleBexService2 service, GetVehiclesCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void failure(HttpStatus statusCode, ApiCode errorCode) {
        service.dispatchApiFailure(callback, statusCode, errorCode);
    }

    @Override
    public void success(Object data) {
        if (callback != null) {
            // No post to the main thread is made here, so the callback runs on the thread that
            // delivered success. An empty list reports 0.
            callback.onGetVehicles(((List<SdkVehicle>) data).size());
        }
    }
}
