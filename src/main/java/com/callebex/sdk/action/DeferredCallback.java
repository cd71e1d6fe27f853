/*
 * Keeps a task and a channel number so that, when run, the GATT handler and GATT object are looked
 * up from the task's manager at that moment and notifyChannel is called.
 */
package com.callebex.sdk.action;

/**
 * Runs later and passes its stored channel to notifyChannel.
 */
final class DeferredCallback implements Runnable {

    private BleManagerTask task;

    private int channel;

    DeferredCallback(BleManagerTask task, int channel)
    {
        this.task = task;
        this.channel = channel;
    }


    @Override
    public final void run() {
        BleManager.getGattHandler(task.manager).notifyChannel(channel, BleManager.getGatt(task.manager));
    }
}
