package com.evbevik.utils

/**
 * Top-level form of [CryptoUtils.sha256]: the 32-byte SHA-256 digest of the input.
 */
fun sha256(bytes: ByteArray): ByteArray {
    // Delegates. The digest is always 32 bytes, even for empty input.
    return CryptoUtils.sha256(bytes)
}
