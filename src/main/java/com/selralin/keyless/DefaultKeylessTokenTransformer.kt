package com.selralin.keyless

import android.util.Base64
import com.google.protobuf.InvalidProtocolBufferException
import com.selralin.keyless.CarshareMessaging.KeylessToken

/**
 * Reads a keyless token: a KeylessToken message encoded as Base64 text.
 */
internal class DefaultKeylessTokenTransformer: TokenTransformer {
    override fun transform(keylessToken: String): KeylessTokenInfo {
        val bytes = try {
            Base64.decode(keylessToken, Base64.DEFAULT)
        } catch (error: IllegalArgumentException) {
            // Text that is not Base64 is as malformed as bytes that are not a token.
            throw InvalidProtocolBufferException(error.message)
        }
        val token = KeylessToken.parseFrom(bytes)
        return KeylessTokenInfo(bleServiceUUID = token.bleServiceUuid,
                                reservationId = token.reservationId,
                                reservationPrivateKey = token.reservationPrivateKey.toByteArray())
    }
}
