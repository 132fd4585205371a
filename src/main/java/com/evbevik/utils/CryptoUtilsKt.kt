package com.evbevik.utils

import java.security.MessageDigest

/**
 * Extension form of the same digest: the result is 32 bytes, and an empty array is still hashed.
 */
fun ByteArray.sha256(): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    return digest.digest(this)
}
