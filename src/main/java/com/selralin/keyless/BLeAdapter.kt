/*
 * A narrow view of the Bluetooth LE adapter and GATT server, as DefaultTransportProtocol uses
 * them. It covers capability and enabled flags, advertising, opening and closing a server with one
 * service, connecting to or dropping a device, pushing a characteristic notification and answering
 * a write request. The transport's primary constructor takes this interface, so it can be built on
 * an adapter other than DefaultBLeAdapter.
 */
package com.selralin.keyless

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings

internal interface BLeAdapter {
    val isEnabled: Boolean
    val isBLeSupported: Boolean
    val isBLeAdvertisingSupported: Boolean
    fun registerForAdapterStateChanges(callback: (isEnabled: Boolean) -> Unit)
    fun unregisterForAdapterStateChanges()
    fun advertise(settings: AdvertiseSettings, advertiseData: AdvertiseData, callback: AdvertiseCallback)
    fun stopAdvertisement(callback: AdvertiseCallback)
    fun open(service: BluetoothGattService, callback: BluetoothGattServerCallback)
    fun close()
    fun connect(bluetoothDevice: BluetoothDevice)
    fun cancelConnection(bluetoothDevice: BluetoothDevice)
    fun notifyCharacteristicChanged(bluetoothDevice: BluetoothDevice, characteristic: BluetoothGattCharacteristic)
    /**
     * DefaultTransportProtocol calls this only when a write asks for a response, passing the
     * callback's request id.
     */
    fun sendReceivedWriteRequest(bluetoothDevice: BluetoothDevice, requestId: Int)
}
