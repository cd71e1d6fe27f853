/*
 * Carries the OTA id of the key a key call is about; the private constructor makes the three
 * nested builders the only way to get one. GetKeyBuilder sets a nullable id through a chained
 * setter, while EnableKeyBuilder and EndKeyBuilder take a primitive long, so only GetKeyBuilder
 * can yield a null id.
 */
package com.callebex.sdk.service.object.request;

import lombok.Getter;

/**
 * Names the key a key call is about, by its OTA id.
 */
@Getter
public class OtaKeyRequest {
    private final Long otaId;

    private OtaKeyRequest(Long otaId) {
        this.otaId = otaId;
    }

    /**
     * A missing id and 0 both fail, e.g. a GetKeyBuilder never given an id.
     */
    public boolean isValid() {
        return otaId != null && otaId != 0;
    }

    public static class GetKeyBuilder {
        private Long otaId;

        public GetKeyBuilder setOtaId(Long otaId) {
            this.otaId = otaId;
            return this;
        }

        public OtaKeyRequest create() {
            return new OtaKeyRequest(otaId);
        }
    }

    public static class EnableKeyBuilder {
        private final long otaId;

        public EnableKeyBuilder(long otaId) {
            this.otaId = otaId;
        }

        public OtaKeyRequest create() {
            return new OtaKeyRequest(otaId);
        }
    }

    public static class EndKeyBuilder {
        private final long otaId;

        public EndKeyBuilder(long otaId) {
            this.otaId = otaId;
        }

        public OtaKeyRequest create() {
            return new OtaKeyRequest(otaId);
        }
    }
}
