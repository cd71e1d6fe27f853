/*
 * Reads a keyless token string into its info; malformed input throws
 * InvalidProtocolBufferException.
 */
package com.selralin.keyless

import com.google.protobuf.InvalidProtocolBufferException

internal interface TokenTransformer {
    @Throws(InvalidProtocolBufferException::class)
    fun transform(keylessToken: String): KeylessTokenInfo
}
