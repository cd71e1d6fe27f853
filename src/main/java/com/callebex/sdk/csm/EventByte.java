/*
 * An event is built either directly from enum values or, within this package, decoded from raw
 * frame bytes (EventValue uses the byte constructor). EventConverter then maps the pair to the
 * SDK's operation and state.
 */
package com.callebex.sdk.csm;

/**
 * The first two bytes of an event frame: the operation and its status, each coded by the
 * ordinal of its enum. A code out of range reads as UNKNOWN.
 */
public class EventByte {

    /**
     * The wire code is the ordinal, so reordering or inserting constants changes how every frame
     * decodes. For example, byte 2 reads as UNLOCK.
     */
    public enum OperationExtended {
        UNKNOWN, LOCK, UNLOCK, ENABLE_ENGINE, DISABLE_ENGINE, ENGINE_START, ENGINE_STOP,
        UNNAMED_ACTION_ONE, UNNAMED_ACTION_TWO, UNNAMED_ACTION_THREE, UNNAMED_ACTION_FOUR,
        UNNAMED_ACTION_FIVE, UNNAMED_ACTION_SIX
    }

    /**
     * The same ordinal rule applies here: byte 4 reads as REVOKED. UNKNOWN is ordinal 9, so byte 9
     * decodes to it as well.
     */
    public enum StatusExtended {
        OK, GRACE_PERIOD, OPERATION_DONE, COMPLETED, REVOKED, NO_TIME_SET, KEY_INVALID,
        KEY_TOO_EARLY, KEY_TOO_LATE, UNKNOWN
    }

    private final OperationExtended operationExtended;
    private final StatusExtended statusExtended;

    public EventByte(OperationExtended operationExtended, StatusExtended statusExtended) {
        this.operationExtended = operationExtended;
        this.statusExtended = statusExtended;
    }

    /**
     * This constructor is package-private and decodes the two raw bytes at the start of an event
     * frame.
     */
    EventByte(byte operation, byte status) {
        OperationExtended[] operations = OperationExtended.values();
        StatusExtended[] states = StatusExtended.values();
        // The & 0xFF makes the byte unsigned, so (byte) 0x80 becomes 128. That value is out of
        // range and gives UNKNOWN instead of a negative index.
        this.operationExtended = (operation & 0xFF) < operations.length ? operations[operation & 0xFF] : OperationExtended.UNKNOWN;
        this.statusExtended = (status & 0xFF) < states.length ? states[status & 0xFF] : StatusExtended.UNKNOWN;
    }

    public OperationExtended getOperationExtended() {
        return operationExtended;
    }

    public StatusExtended getStatusExtended() {
        return statusExtended;
    }

    @Override
    public String toString() {
        return "EventByte{" + operationExtended + ", " + statusExtended + "}";
    }
}
