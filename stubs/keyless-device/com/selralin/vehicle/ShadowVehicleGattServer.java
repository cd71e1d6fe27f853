// Stand-in support for the keyless vehicle device under Robolectric: a shadow of the phone's GATT
// server that remembers the last server the phone opened (the one the device finds by its service)
// and hands each notification the phone sends to the VehicleDevice connected to that server, since
// Robolectric's own shadow records no notifications.
package com.selralin.vehicle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGattServer;

@Implements(BluetoothGattServer.class)
public class ShadowVehicleGattServer extends ShadowBluetoothGattServer {
    static BluetoothGattServer lastServer;

    @RealObject
    private BluetoothGattServer realServer;

    VehicleDevice central;

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        lastServer = realServer;
        return super.addService(service);
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device,
                                                  BluetoothGattCharacteristic characteristic,
                                                  boolean confirm) {
        if (central == null) {
            return false;
        }
        central.onNotification(characteristic.getValue());
        return true;
    }

    @Resetter
    public static void reset() {
        lastServer = null;
    }
}
