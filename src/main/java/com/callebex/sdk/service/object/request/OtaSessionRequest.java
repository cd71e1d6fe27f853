package com.callebex.sdk.service.object.request;

import lombok.Getter;

/**
 * Opens a session with the device token that the app's backend gave for this device.
 */
@Getter
public class OtaSessionRequest {
    private final String deviceToken;

    private OtaSessionRequest(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public boolean isValid() {
        return deviceToken != null && !deviceToken.isEmpty();
    }

    public static class AccessDeviceBuilder {
        private final String deviceToken;

        public AccessDeviceBuilder(String deviceToken) {
            this.deviceToken = deviceToken;
        }

        public OtaSessionRequest create() {
            return new OtaSessionRequest(deviceToken);
        }
    }
}
