/*
 * Receives the OtaKey with its new tokens, as well as server errors.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

public interface GenerateTokensCallback extends ApiErrorCallback {
    void onGenerateTokens(OtaKey otaKey);
}
