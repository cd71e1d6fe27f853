package com.callebex.sdk.service.object.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An action the vehicle reports, with its state.
 */
@Getter
@AllArgsConstructor
public class OtaEvent {
    private final OtaOperation operation;
    private final OtaState state;
}
