package com.callebex.sdk.action;

/**
 * Runs later and passes its stored ID to notifyChannel.
 */
final class DeferredCallback implements Runnable {

    private BleManagerTask wrapper;

    private int ID;

    DeferredCallback(BleManagerTask parentClass, int ID)
    {
        this.wrapper = parentClass;
        this.ID = ID;
    }


    @Override
    public final void run() {
        BleManager.access$18500(wrapper.outer).notifyChannel(ID, BleManager.access$13200(wrapper.outer));
    }
}
