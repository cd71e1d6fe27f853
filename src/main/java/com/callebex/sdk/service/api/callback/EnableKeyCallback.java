/*
 * Adds a report carrying the enabled OtaKey to the server error callback.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

public interface EnableKeyCallback extends ApiErrorCallback {
    void onEnableKey(OtaKey otaKey);
}
