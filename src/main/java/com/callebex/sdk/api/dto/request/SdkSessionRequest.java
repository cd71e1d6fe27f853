package com.callebex.sdk.api.dto.request;

import com.callebex.sdk.service.object.request.OtaSessionRequest;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of the session request: the access device token and the language of the device.
 */
@Getter
@Setter
public class SdkSessionRequest {
    private String deviceToken;
    private String locale;

    public SdkSessionRequest(OtaSessionRequest request) {
        this.deviceToken = request.getDeviceToken();
    }
}
