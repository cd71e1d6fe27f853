package com.callebex.sdk.csm;

/**
 * The actions a virtual key can ask of the vehicle box. The code is the action byte of the
 * ACTION command (see BleManager).
 */
public enum VehicleAction {
    UNLOCK_DOORS(0x01),
    UNLOCK_DOORS_NO_AUTH_START(0x02),
    LOCK_DOORS(0x03),
    ENABLE_ENGINE(0x04),
    DISABLE_ENGINE(0x05),
    UNNAMED_ACTION_ONE(0x06),
    UNNAMED_ACTION_TWO(0x07),
    UNNAMED_ACTION_THREE(0x08),
    UNNAMED_ACTION_FOUR(0x09),
    UNNAMED_ACTION_FIVE(0x0A),
    UNNAMED_ACTION_SIX(0x0B);

    private final int code;

    VehicleAction(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
