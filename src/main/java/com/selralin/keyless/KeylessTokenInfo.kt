package com.selralin.keyless

/**
 * What a keyless token tells: the BLE service to offer, and the reservation with its PKCS#8
 * encoded private key, which signs the commands.
 */
class KeylessTokenInfo(val bleServiceUUID: String,
                       val reservationId: String,
                       val reservationPrivateKey: ByteArray)
