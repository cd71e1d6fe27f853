package com.callebex.sdk.api.dto.response;

import lombok.Getter;

/**
 * A virtual key: one token for the vehicle box at the given BLE address.
 */
@Getter
public class SdkVirtualKey {
    private String address;
    private String token;
}
