package com.callebex.sdk.action.callback;

import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * The box's clock: onTimeRevoked asks for a signed time (BleManager.setRtcTime), onRtcConfigured
 * tells that the box has a valid time.
 */
public interface RtcCallback {

    void onTimeRevoked(RtcTime rtcTime);

    void onRtcConfigured();

    void onError(BleError bleError);
}
