package com.callebex.sdk.service.object.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A key as the SDK hands it to the app.
 */
@Getter
@AllArgsConstructor
public class OtaKey {
    private final Long otaId;
    private final String extId;
    private final boolean enabled;
}
