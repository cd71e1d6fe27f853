package com.callebex.sdk.service.ble.enumerator;

/**
 * Errors of the vehicle calls; the names of the action states (OtaState) that fail an action are among them.
 */
public enum BleError {
    ALREADY_CONNECTED, NOT_CONNECTED, CONNECTION_ERROR, BLE_NOT_AVAILABLE, TOKENS_EMPTY,
    OPERATION_ABORTED, OPERATION_IN_PROGRESS, TIME_OUT_ACTION, TIME_OUT_VEHICLE_DATA,
    NO_TIME_SET, KEY_INVALID, KEY_TOO_EARLY, KEY_TOO_LATE, UNKNOWN
}
