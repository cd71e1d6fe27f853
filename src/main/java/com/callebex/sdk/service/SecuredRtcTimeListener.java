/*
 * Passes the server's signed time to the vehicle link. A server failure is reported to rtcCallback
 * as BleError.UNKNOWN, without the HTTP status or API code.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.action.callback.RtcCallback;
import com.callebex.sdk.api.ResultCallback;
import com.callebex.sdk.api.dto.response.SdkRtcTime;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Hands the server's signed time to the vehicle box, which then reports to the RtcCallback.
 */
final class SecuredRtcTimeListener implements ResultCallback {

    private final CalleBexService2 service;
    private final RtcCallback rtcCallback;

    SecuredRtcTimeListener(CalleBexService2 service, RtcCallback rtcCallback) {
        this.service = service;
        this.rtcCallback = rtcCallback;
    }

    @Override
    public void failure(HttpStatus statusCode, ApiCode errorCode) {
        rtcCallback.onError(BleError.UNKNOWN);
    }

    @Override
    public void success(Object data) {
        // Without a link manager the time cannot be sent, so NOT_CONNECTED is reported instead.
        if (service.mBleManager == null) {
            rtcCallback.onError(BleError.NOT_CONNECTED);
            return;
        }
        // The box's own result reaches rtcCallback through setRtcTime; nothing here reports
        // success.
        service.mBleManager.setRtcTime(((SdkRtcTime) data).getTime(), rtcCallback);
    }
}
