package com.selralin.keyless

/**
 * The device's ack of a command frame: one byte, 0 when accepted. Anything else throws
 * IllegalArgumentException.
 */
internal class IncomingChallengeAck(data: ByteArray) {
    val ackValue: Int

    init {
        require(data.size == 1) { "an ack has 1 byte, not ${data.size}" }
        ackValue = data[0].toInt() and 0xFF
    }
}
