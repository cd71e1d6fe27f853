/*
 * A request for one page of vehicles, valid only with page zero or more and size at least one.
 */
package com.callebex.sdk.service.object.request;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One page of the vehicles list.
 */
@Getter
@AllArgsConstructor
public class OtaVehicleRequest {
    private final Integer page;
    private final Integer size;

    public boolean isValid() {
        return page != null && page >= 0 && size != null && size > 0;
    }
}
