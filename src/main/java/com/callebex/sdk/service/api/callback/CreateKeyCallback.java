/*
 * Adds a report carrying the created OtaKey to the server error callback.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

public interface CreateKeyCallback extends ApiErrorCallback {
    void onCreateKey(OtaKey otaKey);
}
