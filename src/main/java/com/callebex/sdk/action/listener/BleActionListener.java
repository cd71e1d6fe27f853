package com.callebex.sdk.action.listener;

import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * The outcome of BleManager.performAction: onActionPerformed when the box did the action (for
 * lock and unlock, confirmed tells whether the box confirmed it in time), then onSynthesisRead with
 * the vehicle state that followed; or onError alone.
 */
public interface BleActionListener {

    void onActionPerformed(boolean confirmed);

    void onSynthesisRead(VehicleSynthesis synthesis);

    void onError(BleError bleError);
}
