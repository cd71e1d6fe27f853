package com.selralin.keyless

import com.selralin.keyless.statusdataerror.StatusDataProvider

/**
 * Parses the device's result, a CarshareMessaging.DeviceToAppMessage, and turns its StatusData into
 * the matching StatusDataErrorItem.
 */
internal class ProtobufDeviceToAppMessageTransformer: DeviceToAppMessageTransformer {
    override fun transform(data: ByteArray): DeviceToAppMessage {
        val message = CarshareMessaging.DeviceToAppMessage.parseFrom(data)
        return DeviceToAppMessage(message.success, StatusDataProvider.getStatusDataItem(message.statusData))
    }
}
