/*
 * Handles the getKeys answer. A failure goes to the service's failure dispatch. On success, each
 * returned key is stored on the database executor, each stored row is converted to an OtaKey, and
 * the full list is posted to the callback on the main thread. With a null callback the keys are
 * still stored, just not reported.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.ResultCallback;
import com.callebex.sdk.api.dto.response.SdkKey;
import com.callebex.sdk.core.converter.VehicleDataConverter;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.response.OtaKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores every key of the getKeys answer, then hands them to the callback.
 */
final class GetKeysResponse implements ResultCallback {

    private final CalleBexService2 service;
    private final GetKeysCallback callback;

    GetKeysResponse(CalleBexService2 service, GetKeysCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void failure(HttpStatus statusCode, ApiCode errorCode) {
        service.dispatchApiFailure(callback, statusCode, errorCode);
    }

    @Override
    public void success(final Object data) {
        service.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<OtaKey> keys = new ArrayList<>();
                // The cast expects a list of SdkKey. KeyResponse.store updates or creates each key
                // row with its vehicle and virtual keys.
                for (SdkKey remote : (List<SdkKey>) data) {
                    keys.add(VehicleDataConverter.toOtaKey(KeyResponse.store(service, remote)));
                }
                if (callback != null) {
                    // The list is complete before this post, so the callback receives every key in
                    // one call, off the database thread.
                    service.mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onGetKeys(keys);
                        }
                    });
                }
            }
        });
    }
}
