/*
 * Parses the device's reply bytes into a success flag and an error.
 */
package com.selralin.keyless

internal interface DeviceToAppMessageTransformer {
    fun transform(data: ByteArray): DeviceToAppMessage
}
