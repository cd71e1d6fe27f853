package com.callebex.sdk.api.dto.request;

import lombok.Getter;
import lombok.Setter;

/**
 * Page of the vehicle list to fetch.
 */
@Getter
@Setter
public class SdkVehicleRequest {
    private Integer page;
    private Integer size;
}
