package com.callebex.sdk.api.dto.response;

import java.util.List;

import lombok.Getter;

/**
 * A key as the key server describes it, with its vehicle and its virtual keys (tokens).
 */
@Getter
public class SdkKey {
    private Long otaId;
    private Long keyId;
    private boolean enabled;
    private SdkVehicle vehicle;
    private List<SdkVirtualKey> virtualKeys;
}
