/*
 * Adds a report carrying the updated OtaKey to the server error callback.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

public interface UpdateKeyCallback extends ApiErrorCallback {
    void onUpdateKey(OtaKey otaKey);
}
