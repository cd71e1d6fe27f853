package com.callebex.sdk.api.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Vehicle syntheses uploaded to the key server: the key they were read with and their raw hex data.
 */
@Getter
@Setter
public class SdkSynthesisRequest {
    private List<Synthesis> syntheses;

    @Getter
    @Setter
    public static class Synthesis {
        private Long keyId;
        private String rawData;
    }
}
