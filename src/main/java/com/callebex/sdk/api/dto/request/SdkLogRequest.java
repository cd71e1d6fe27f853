package com.callebex.sdk.api.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A batch of log actions sent to the key server.
 */
@Getter
@Setter
public class SdkLogRequest {
    private List<SdkLogAction> actions;
}
