package com.callebex.sdk.api.dto.response;

import lombok.Getter;

/**
 * Body of an error answer.
 */
@Getter
public class SdkError {
    private int returnCode;
}
