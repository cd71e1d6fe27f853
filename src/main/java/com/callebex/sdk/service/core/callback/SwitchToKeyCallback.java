/*
 * Receives the OtaKey that was switched to; it declares no error method.
 */
package com.callebex.sdk.service.core.callback;

import com.callebex.sdk.service.object.response.OtaKey;

public interface SwitchToKeyCallback {
    void onKeySwitched(OtaKey otaKey);
}
