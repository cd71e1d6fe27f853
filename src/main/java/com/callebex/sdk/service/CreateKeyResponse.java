package com.callebex.sdk.service;

import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Stores the key of the createKey answer and hands it to the callback.
 */
final class CreateKeyResponse extends KeyResponse {

    private final CreateKeyCallback callback;

    CreateKeyResponse(CalleBexService2 service, CreateKeyCallback callback) {
        super(service, callback);
        this.callback = callback;
    }

    @Override
    void onKey(OtaKey key) {
        callback.onCreateKey(key);
    }
}
