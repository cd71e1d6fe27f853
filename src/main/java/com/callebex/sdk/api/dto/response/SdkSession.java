package com.callebex.sdk.api.dto.response;

import lombok.Getter;

/**
 * Answer to the session request.
 */
@Getter
public class SdkSession {
    private String sessionToken;
}
