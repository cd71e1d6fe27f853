package com.selralin.keyless

/**
 * The device's challenge: exactly 16 random bytes. Anything else throws IllegalArgumentException.
 */
internal class IncomingChallenge(data: ByteArray) {
    val randomBytes: ByteArray = data

    init {
        require(data.size == 16) { "a challenge has 16 bytes, not ${data.size}" }
    }
}
