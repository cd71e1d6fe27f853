/*
 * Signs data with raw private key bytes and returns the signature bytes.
 */
package com.selralin.keyless

internal interface ChallengeSigner {
    fun sign(data: ByteArray, privateKey: ByteArray): ByteArray
}
