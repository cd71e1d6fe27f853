/*
 * Wraps the platform Bluetooth manager so the rest of the library can check Bluetooth and BLE
 * support, follow adapter on/off changes, advertise, and run a GATT server. The class is its own
 * broadcast receiver: registering stores one callback and subscribes to adapter state broadcasts,
 * and each broadcast forwards the adapter's current enabled flag. open creates the GATT server and
 * adds the service to it. connect, cancelConnection, notification and response calls go through
 * that server and do nothing while it is null, so open must come first.
 */
package com.selralin.keyless

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager

internal class DefaultBLeAdapter(val context: Context): BLeAdapter, BroadcastReceiver() {
    private var gattServer: BluetoothGattServer? = null
    private var stateChangeCallback: ((isEnabled: Boolean) -> Unit)? = null
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    override val isEnabled: Boolean
        get() = bluetoothManager.adapter.isEnabled

    override val isBLeSupported: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    override val isBLeAdvertisingSupported: Boolean
        get() = bluetoothManager.adapter?.bluetoothLeAdvertiser != null

    override fun onReceive(context: Context?, intent: Intent?) {
        // Only adapter state broadcasts are registered, so the intent is not inspected; the
        // callback gets the current isEnabled value instead.
        stateChangeCallback?.invoke(isEnabled)
    }

    override fun registerForAdapterStateChanges(callback: (isEnabled: Boolean) -> Unit) {
        // Dropping any earlier registration first keeps this receiver registered at most once,
        // with only the newest callback.
        unregisterForAdapterStateChanges()
        stateChangeCallback = callback
        context.registerReceiver(this, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun unregisterForAdapterStateChanges() {
        // A non-null callback marks the receiver as registered, so unregisterReceiver is only
        // called when there is something to unregister.
        stateChangeCallback?.let {
            stateChangeCallback = null
            context.unregisterReceiver(this)
        }
    }

    override fun advertise(settings: AdvertiseSettings, advertiseData: AdvertiseData, callback: AdvertiseCallback) {
        bluetoothManager.adapter.bluetoothLeAdvertiser.startAdvertising(settings, advertiseData, callback)
    }

    override fun stopAdvertisement(callback: AdvertiseCallback) {
        // The same callback instance passed to advertise identifies which advertisement to stop.
        bluetoothManager.adapter.bluetoothLeAdvertiser.stopAdvertising(callback)
    }

    override fun open(service: BluetoothGattService, callback: BluetoothGattServerCallback) {
        gattServer = bluetoothManager.openGattServer(context, callback).apply {
            addService(service)
        }
    }

    override fun close() {
        gattServer?.let {
            it.clearServices()
            it.close()
        }
    }

    override fun connect(bluetoothDevice: BluetoothDevice) {
        // autoConnect is false, so a direct connection is attempted.
        gattServer?.connect(bluetoothDevice, false)
    }

    override fun cancelConnection(bluetoothDevice: BluetoothDevice) {
        gattServer?.cancelConnection(bluetoothDevice)
    }

    override fun notifyCharacteristicChanged(bluetoothDevice: BluetoothDevice,
                                             characteristic: BluetoothGattCharacteristic) {
        // confirm is false, so the device gets a notification rather than an acknowledged
        // indication.
        gattServer?.notifyCharacteristicChanged(bluetoothDevice, characteristic, false)
    }

    override fun sendReceivedWriteRequest(bluetoothDevice: BluetoothDevice, requestId: Int) {
        // Answers the write with success, offset 0 and no value.
        gattServer?.sendResponse(bluetoothDevice, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
    }
}
