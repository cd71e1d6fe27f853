/*
 * open builds a primary service with a notify characteristic, which carries a client configuration
 * descriptor, and a write characteristic, opens it on the adapter and advertises its UUID as
 * connectable. The GATT server callback records the connected device, turns a notification
 * subscription into onProtocolOpen, hands each written value to onProtocolReceive and reports the
 * tracked device's disconnection as an unexpected close. send puts a frame in the notify
 * characteristic and notifies the tracked device. open must come before send, since send needs
 * both the device and the characteristic.
 */
package com.selralin.keyless

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import java.util.UUID

/**
 * Carries frames over a GATT server that the device connects to: the app sends each frame as one
 * notification and the device writes its frames. The protocol is open once the device has connected
 * and subscribed to the notifications.
 */
internal class DefaultTransportProtocol(private val log: Logger,
                                        private val bLeAdapter: BLeAdapter): TransportProtocol {

    /**
     * Builds the platform-backed adapter from the context.
     */
    constructor(context: Context, log: Logger): this(log, DefaultBLeAdapter(context))

    companion object {
        // The standard Bluetooth Client Characteristic Configuration descriptor; a device writes
        // it to subscribe to notifications.
        private val CLIENT_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * NotConnectedError means send had no device or characteristic yet; DisconnectedError means
     * the tracked device dropped.
     */
    sealed class DefaultTransportProtocolError: Error() {
        object NotConnectedError: DefaultTransportProtocolError()
        object DisconnectedError: DefaultTransportProtocolError()
    }

    override var delegate: TransportProtocolDelegate? = null

    /**
     * The one device that frames go to: set on connection, cleared by its disconnection or by
     * close, and replaced when another device connects.
     */
    private var device: BluetoothDevice? = null
    private var notifiedCharacteristic: BluetoothGattCharacteristic? = null

    private val advertiseCallback = object: AdvertiseCallback() {
        // A failed advertising start is only logged with the platform's error code; the delegate
        // is not told.
        override fun onStartFailure(errorCode: Int) {
            log.d("#onStartFailure $errorCode")
        }
    }

    private val gattServerCallback = object: BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            log.d("#onConnectionStateChange $newState")
            // Any newly connected device becomes the tracked one, replacing an earlier device.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                this@DefaultTransportProtocol.device = device
                bLeAdapter.connect(device)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && device == this@DefaultTransportProtocol.device) {
                // Only the tracked device's disconnection gets here; other devices dropping are
                // ignored.
                this@DefaultTransportProtocol.device = null
                delegate?.onProtocolClosedUnexpectedly(this@DefaultTransportProtocol,
                                                       DefaultTransportProtocolError.DisconnectedError)
            }
        }

        override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
                                              preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            // The response goes out before the descriptor is checked, so any descriptor write that
            // asks for one is acknowledged, and a write that disables notifications does not close
            // the protocol.
            if (responseNeeded)
                bLeAdapter.sendReceivedWriteRequest(device, requestId)
            // The device subscribing to the notifications completes the opening.
            if (descriptor.uuid == CLIENT_CONFIGURATION_UUID &&
                value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                delegate?.onProtocolOpen(this@DefaultTransportProtocol)
            }
        }

        override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
                                                  preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            if (responseNeeded)
                bLeAdapter.sendReceivedWriteRequest(device, requestId)
            // Each write's value reaches the delegate as one frame.
            delegate?.onProtocolReceive(this@DefaultTransportProtocol, value)
        }
    }

    override fun open(configuration: BLeSocketConfiguration) {
        log.d("#open")
        // A malformed UUID string throws IllegalArgumentException here, before the server is
        // opened or advertising starts.
        val serviceUuid = UUID.fromString(configuration.serviceUuidString)
        val notified = BluetoothGattCharacteristic(UUID.fromString(configuration.notified_charUuidString),
                                                   BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                                                   BluetoothGattCharacteristic.PERMISSION_READ)
        // The descriptor has to be writable so a device can subscribe, and that write is what
        // opens the protocol.
        notified.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIGURATION_UUID,
                                                       BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val writable = BluetoothGattCharacteristic(UUID.fromString(configuration.writable_charUuidString),
                                                   BluetoothGattCharacteristic.PROPERTY_WRITE,
                                                   BluetoothGattCharacteristic.PERMISSION_WRITE)
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(notified)
            addCharacteristic(writable)
        }
        // Kept for send, which places each frame in this characteristic's value.
        notifiedCharacteristic = notified
        // The server is set up before advertising begins, so the service exists when a device that
        // sees the advertisement connects.
        bLeAdapter.open(service, gattServerCallback)
        // Advertises the service UUID as connectable; the other settings keep their defaults.
        bLeAdapter.advertise(AdvertiseSettings.Builder().setConnectable(true).build(),
                             AdvertiseData.Builder().addServiceUuid(ParcelUuid(serviceUuid)).build(),
                             advertiseCallback)
    }

    override fun close() {
        log.d("#close")
        bLeAdapter.stopAdvertisement(advertiseCallback)
        // Forgetting the device first keeps its disconnection from being reported as unexpected.
        device?.let {
            device = null
            bLeAdapter.cancelConnection(it)
        }
        bLeAdapter.close()
    }

    override fun send(data: ByteArray) {
        // Local copies let the null checks smart-cast the mutable properties.
        val device = device
        val characteristic = notifiedCharacteristic
        if (device == null || characteristic == null) {
            // Before open or before any device connects, send fails through the delegate and does
            // not throw.
            delegate?.onProtocolFailToSend(this, DefaultTransportProtocolError.NotConnectedError)
            return
        }
        characteristic.value = data
        bLeAdapter.notifyCharacteristicChanged(device, characteristic)
        // Called as soon as the adapter's notify call returns.
        delegate?.onProtocolSend(this)
    }
}
