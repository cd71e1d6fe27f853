package com.selralin.keyless

/**
 * The request to send, which asks the device for a challenge: the type byte 0x01 alone.
 */
internal class AppToDeviceMessageRequest {
    val bytes: ByteArray = AppToDeviceMessage(0x01, ByteArray(0)).bytes
}
