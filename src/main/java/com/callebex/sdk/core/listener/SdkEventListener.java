package com.callebex.sdk.core.listener;

/**
 * Hears the phone's Bluetooth being switched off (BleStateReceiver).
 */
public interface SdkEventListener {
    void onBluetoothOff();
}
