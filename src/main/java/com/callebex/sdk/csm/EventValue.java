package com.callebex.sdk.csm;

/**
 * An event of the vehicle box. Frame: operation, status (see EventByte), then the action id of
 * the command it answers on two bytes, big-endian.
 */
public class EventValue {

    private final EventByte eventByte;
    private final int actionId;

    public EventValue(EventByte eventByte, int actionId) {
        this.eventByte = eventByte;
        this.actionId = actionId;
    }

    public EventValue(byte[] frame) {
        this(new EventByte(frame[0], frame[1]), ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF));
    }

    public EventByte getEventByte() {
        return eventByte;
    }

    public int getActionId() {
        return actionId;
    }
}
