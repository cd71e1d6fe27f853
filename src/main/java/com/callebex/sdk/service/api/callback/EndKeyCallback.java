/*
 * Adds a report carrying the ended OtaKey to the server error callback.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

public interface EndKeyCallback extends ApiErrorCallback {
    void onEndKey(OtaKey otaKey);
}
