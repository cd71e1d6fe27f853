/*
 * Adds a no-argument report of authentication to the server error callback.
 */
package com.callebex.sdk.service.api.callback;

public interface AuthenticateCallback extends ApiErrorCallback {
    void onAuthenticated();
}
