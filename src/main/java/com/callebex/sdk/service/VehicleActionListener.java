package com.callebex.sdk.service;

import com.callebex.sdk.action.listener.BleActionListener;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleErrorCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Hands the box's answer to a vehicle action on to the app's callback, on the main thread. The vehicle state
 * read after the action is stored and reported; a time error first configures the box's clock, then the action
 * is sent again.
 */
abstract class VehicleActionListener implements BleActionListener {
    final CalleBexService2 service;
    final boolean confirmable;
    private final String tag;
    private final BleErrorCallback callback;

    VehicleActionListener(CalleBexService2 service, String tag, BleErrorCallback callback, boolean confirmable) {
        this.service = service;
        this.tag = tag;
        this.callback = callback;
        this.confirmable = confirmable;
    }

    /**
     * Tells the app's callback (not null) that the box did the action.
     */
    abstract void onPerformed(boolean confirmed);

    /**
     * Sends the action again.
     */
    abstract void retry();

    @Override
    public void onActionPerformed(final boolean confirmed) {
        service.log(tag, null, CalleBexService2.EventSource.EXTERNAL, "onActionPerformed", "confirmed:" + confirmed, true);
        if (callback != null) {
            service.mainThread.post(new Runnable() {
                @Override
                public void run() {
                    onPerformed(confirmed);
                }
            });
        }
    }

    @Override
    public void onSynthesisRead(VehicleSynthesis synthesis) {
        service.handleCsmDataCallback(tag, callback instanceof BleVehicleDataCallback ? (BleVehicleDataCallback) callback : null, synthesis);
    }

    @Override
    public void onError(BleError bleError) {
        service.configureCsmTime(tag, callback, bleError, new CalleBexService2.Task() {
            @Override
            public void execute() {
                retry();
            }
        });
    }
}
