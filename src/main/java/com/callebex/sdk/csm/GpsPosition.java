package com.callebex.sdk.csm;

import java.nio.ByteBuffer;

/**
 * The vehicle's GPS fix, 8 bytes big-endian: latitude, then longitude, in millionths of a degree
 * (signed 32 bits each).
 */
public class GpsPosition {

    private final float latitude;
    private final float longitude;

    public GpsPosition(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        latitude = buffer.getInt() / 1e6f;
        longitude = buffer.getInt() / 1e6f;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }
}
