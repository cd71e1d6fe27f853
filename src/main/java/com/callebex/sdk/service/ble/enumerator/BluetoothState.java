/*
 * Four link states; BleListener reports each change with its new and old state.
 */
package com.callebex.sdk.service.ble.enumerator;

public enum BluetoothState {
    CONNECTED, CONNECTING, DISCONNECTED, DISCONNECTING
}
