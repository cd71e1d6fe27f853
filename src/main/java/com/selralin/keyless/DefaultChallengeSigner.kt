/*
 * Decodes the key bytes into an EC private key again on every call, then signs the data in a
 * single update.
 */
package com.selralin.keyless

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Signs with SHA256withECDSA, using a PKCS#8 encoded EC private key.
 */
internal class DefaultChallengeSigner: ChallengeSigner {
    override fun sign(data: ByteArray, privateKey: ByteArray): ByteArray {
        // Bytes that are not a valid PKCS#8 EC key make generatePrivate throw
        // InvalidKeySpecException.
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(privateKey))
        return Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(data)
            sign()
        }
    }
}
