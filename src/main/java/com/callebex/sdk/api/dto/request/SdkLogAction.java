package com.callebex.sdk.api.dto.request;

import lombok.Getter;
import lombok.Setter;

/**
 * One log action as sent to the key server; date is in milliseconds since the epoch.
 */
@Getter
@Setter
public class SdkLogAction {
    private Long date;
    private String otaId;
    private Long keyId;
    private String source;
    private String method;
    private String detail;
    private String result;
    private Boolean success;
}
