package com.callebex.sdk.service;

import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Stores the key of the enableKey answer and hands it to the callback.
 */
final class EnableKeyResponse extends KeyResponse {

    private final EnableKeyCallback callback;

    EnableKeyResponse(CalleBexService2 service, EnableKeyCallback callback) {
        super(service, callback);
        this.callback = callback;
    }

    @Override
    void onKey(OtaKey key) {
        callback.onEnableKey(key);
    }
}
