/*
 * Computes SHA-256 digests of byte arrays through a companion function and a ByteArray extension
 * that delegates to it.
 */
package com.evbevik.utils

import java.security.MessageDigest

class CryptoUtils {

    companion object {

        fun sha256(bytes: ByteArray): ByteArray {
            val digest = MessageDigest.getInstance("SHA-256")
            return digest.digest(bytes)
        }
    }
}

fun ByteArray.sha256(): ByteArray {
    return CryptoUtils.sha256(this)
}
