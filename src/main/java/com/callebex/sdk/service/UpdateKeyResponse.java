package com.callebex.sdk.service;

import com.callebex.sdk.service.api.callback.UpdateKeyCallback;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Stores the key of the updateKey answer and hands it to the callback.
 */
final class UpdateKeyResponse extends KeyResponse {

    private final UpdateKeyCallback callback;

    UpdateKeyResponse(CalleBexService2 service, UpdateKeyCallback callback) {
        super(service, callback);
        this.callback = callback;
    }

    @Override
    void onKey(OtaKey key) {
        callback.onUpdateKey(key);
    }
}
