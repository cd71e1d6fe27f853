package com.callebex.sdk.api.dto.response;

import lombok.Getter;

/**
 * A vehicle as the key server describes it.
 */
@Getter
public class SdkVehicle {
    private Long id;
    private String vin;
}
