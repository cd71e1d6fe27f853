package com.selralin.keyless

/**
 * One command to send: the serialized DeviceCommandMessage and the token it is signed for.
 */
class ClientMessage(data: ByteArray, tokenInfo: KeylessTokenInfo) {
    val deviceCommandMessage: ByteArray = data
    val keylessTokenInfo: KeylessTokenInfo = tokenInfo
}
