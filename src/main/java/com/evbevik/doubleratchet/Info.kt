/*
 * Holds three fixed byte-array labels for the handshake, hash ratchet and DH ratchet stages; the
 * private constructor allows no others.
 */
package com.evbevik.doubleratchet

class Info private constructor(val value: ByteArray) {
    companion object {
        val handshake = Info(byteArrayOf())
        val hashRatchet = Info(byteArrayOf())
        val dhRatchet = Info(byteArrayOf())
    }
}
