package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

/**
 * Registered with registerBleEvents: hears every action the vehicle reports and every link state change.
 */
public interface BleListener {
    void onActionPerformed(OtaOperation operation, OtaState state);

    void onBluetoothStateChanged(BluetoothState newState, BluetoothState oldState);
}
