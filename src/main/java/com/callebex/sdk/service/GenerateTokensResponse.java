package com.callebex.sdk.service;

import com.callebex.sdk.service.api.callback.GenerateTokensCallback;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Stores the key of the generateTokens answer, with its new virtual keys, and hands it to the callback.
 */
final class GenerateTokensResponse extends KeyResponse {

    private final GenerateTokensCallback callback;

    GenerateTokensResponse(CalleBexService2 service, GenerateTokensCallback callback) {
        super(service, callback);
        this.callback = callback;
    }

    @Override
    void onKey(OtaKey key) {
        callback.onGenerateTokens(key);
    }
}
