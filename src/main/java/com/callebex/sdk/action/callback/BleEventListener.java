package com.callebex.sdk.action.callback;

import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

/**
 * General events of the BLE link: state changes (the new state first, then the previous one)
 * and the box's events that no running action consumes.
 */
public interface BleEventListener {

    void onBluetoothStateChanged(BluetoothState newState, BluetoothState previousState);

    void onActionPerformed(EventValue eventValue);
}
