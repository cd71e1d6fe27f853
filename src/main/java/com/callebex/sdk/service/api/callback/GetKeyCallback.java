/*
 * Adds a report carrying the fetched OtaKey to the server error callback.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

public interface GetKeyCallback extends ApiErrorCallback {
    void onGetKey(OtaKey otaKey);
}
