package com.selralin.keyless

/**
 * A frame to the device: its type byte followed by the payload.
 */
internal class AppToDeviceMessage(type: Byte, payload: ByteArray) {
    val bytes: ByteArray = byteArrayOf(type) + payload
}
