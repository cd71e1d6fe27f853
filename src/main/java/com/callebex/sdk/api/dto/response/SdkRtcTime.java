package com.callebex.sdk.api.dto.response;

import lombok.Getter;

/**
 * The key server's time, signed for the random the vehicle box asked with (hex).
 */
@Getter
public class SdkRtcTime {
    private String time;
}
