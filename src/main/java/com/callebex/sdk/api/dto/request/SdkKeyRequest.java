package com.callebex.sdk.api.dto.request;

import com.callebex.sdk.service.object.request.OtaKeyRequest;

import lombok.Getter;

/**
 * Body of the key requests. The otaId also names the key in the request path.
 */
@Getter
public class SdkKeyRequest {
    private final Long otaId;

    public SdkKeyRequest(OtaKeyRequest request) {
        this.otaId = request.getOtaId();
    }
}
