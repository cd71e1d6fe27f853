/*
 * Reacts to Bluetooth adapter state broadcasts.
 */
package com.callebex.sdk.core.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callebex.sdk.core.listener.SdkEventListener;

/**
 * Tells the service when the phone's Bluetooth goes off.
 */
public class BleStateReceiver extends BroadcastReceiver {
    private final SdkEventListener listener;

    public BleStateReceiver(SdkEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without EXTRA_STATE reads as ERROR and is ignored, as are the turning-on, on
        // and turning-off states. Only STATE_OFF reaches the listener.
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
            listener.onBluetoothOff();
        }
    }
}
