package com.callebex.sdk.service.object.response;

/**
 * State the vehicle reports for an action. The states that fail an action carry the name of their BleError.
 */
public enum OtaState {
    OK, REVOKED, COMPLETED, NO_TIME_SET, KEY_INVALID, KEY_TOO_EARLY, KEY_TOO_LATE, UNKNOWN
}
