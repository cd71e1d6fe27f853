package com.callebex.sdk.service;

import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Stores the key of the getKey answer and hands it to the callback.
 */
final class GetKeyResponse extends KeyResponse {

    private final GetKeyCallback callback;

    GetKeyResponse(CalleBexService2 service, GetKeyCallback callback) {
        super(service, callback);
        this.callback = callback;
    }

    @Override
    void onKey(OtaKey key) {
        callback.onGetKey(key);
    }
}
