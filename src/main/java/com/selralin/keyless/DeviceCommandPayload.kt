/*
 * Packs the token's reservation id, the serialized command message and its signature into one
 * protobuf message and keeps its serialized bytes; the private constructor leaves
 * buildDeviceCommandPayload as the only way in.
 */
package com.selralin.keyless

import com.google.protobuf.ByteString

/**
 * The payload of the 0x80 command frame: a CarshareMessaging.DeviceCommandPayload.
 */
internal class DeviceCommandPayload private constructor(val bytes: ByteArray) {
    companion object {
        fun buildDeviceCommandPayload(keylessTokenInfo: KeylessTokenInfo,
                                      deviceCommandMessage: ByteArray,
                                      signature: ByteArray): DeviceCommandPayload {
            // ByteString.copyFrom copies both arrays, so later changes to the caller's arrays do
            // not alter the payload.
            return DeviceCommandPayload(CarshareMessaging.DeviceCommandPayload.newBuilder()
                .setReservationId(keylessTokenInfo.reservationId)
                .setDeviceCommandMessage(ByteString.copyFrom(deviceCommandMessage))
                .setSignature(ByteString.copyFrom(signature))
                .build()
                .toByteArray())
        }
    }
}
