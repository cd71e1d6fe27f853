package com.callebex.sdk.action;

/**
 * Enables the notifications of the box's channels one after the other, because GATT runs one
 * descriptor write at a time: each write that completes asks for the next channel.
 */
final class BleManagerTask {

    final BleManager manager;

    private int channel = 0;

    BleManagerTask(BleManager manager) {
        this.manager = manager;
    }

    /**
     * Posts the enabling of the next channel; false once every channel is enabled.
     */
    boolean next() {
        if (channel == BleManager.CHANNEL_COUNT) {
            return false;
        }
        manager.mainThread.post(new DeferredCallback(this, channel++));
        return true;
    }
}
