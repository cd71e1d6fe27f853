package com.callebex.sdk.csm;

import com.callebex.sdk.core.util.HexConverter;

import java.util.Arrays;

/**
 * The clock state the vehicle box answers to an RTC request: one flag byte (0 the time is set,
 * 1 it is revoked) and the 8-byte random that a signed time must carry back to the box.
 */
public class RtcTime {

    public enum Action {
        VALID, REVOKED
    }

    private final Action action;
    private final String random;

    public RtcTime(byte[] raw) {
        action = raw[0] == 0 ? Action.VALID : Action.REVOKED;
        random = HexConverter.bytesToHex(Arrays.copyOfRange(raw, 1, 9));
    }

    public Action getAction() {
        return action;
    }

    public String getRandom() {
        return random;
    }

    public boolean isTimeSet() {
        return action == Action.VALID;
    }
}
