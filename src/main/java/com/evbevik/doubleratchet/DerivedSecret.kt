/*
 * Pairs a cipher key with a MAC key, both thin wrappers over ExternalCrypto calls. The companion's
 * kdf derives 64 bytes from a key and an optional salt and splits them into the two keys, while
 * newNonce supplies nonces for encryption. Each key can also be written alone as one CBOR byte
 * string and read back by its companion's decode, which goes through fromCborWrapper.
 */
package com.evbevik.doubleratchet

import co.nstant.`in`.cbor.CborBuilder
import co.nstant.`in`.cbor.CborDecoder
import co.nstant.`in`.cbor.CborEncoder
import co.nstant.`in`.cbor.CborException
import co.nstant.`in`.cbor.model.ByteString
import co.nstant.`in`.cbor.model.DataItem

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class DerivedSecret(val cipherKey: CipherKey, val macKey: MacKey) {
    class CipherKey(val key: ByteArray) {
        fun encrypt(input: ByteArray, nonce: ByteArray): ByteArray? {
            return ExternalCrypto.chacha20(input, nonce, key)
        }

        /**
         * Uses the same ChaCha20 call as encrypt, because that cipher XORs a keystream and so
         * undoes itself; a null result from ExternalCrypto throws NullPointerException here
         * instead of being returned.
         */
        fun decrypt(input: ByteArray, nonce: ByteArray): ByteArray {
            return ExternalCrypto.chacha20(input, nonce, key)!!
        }

        @Throws(CborException::class)
        fun encode(): ByteArray {
            val stream = ByteArrayOutputStream()
            CborEncoder(stream).encode(this.cborWrapper())
            return stream.toByteArray()
        }

        fun cborWrapper(): DataItem {
            return CborBuilder()
                .add(key)
                .build()
                .first()
        }

        companion object {
            @Throws(CborException::class)
            fun decode(encodedBytes: ByteArray): CipherKey {
                val stream = ByteArrayInputStream(encodedBytes)
                // The decoder returns a list of every top-level item in the input; only the first
                // is used, and an empty list throws NoSuchElementException from first(), outside
                // the try in fromCborWrapper.
                val item = CborDecoder(stream).decode()
                return CipherKey.fromCborWrapper(item.first())
            }

            fun fromCborWrapper(wrapper: DataItem): CipherKey {
                try {
                    val bytes = (wrapper as ByteString).bytes
                    return CipherKey(bytes)
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }
            }
        }
    }

    class MacKey (val key: ByteArray) {
        fun sign(message: ByteArray): ByteArray? {
          return ExternalCrypto.tag(message, key)
        }

        fun verify(tag: ByteArray, message: ByteArray): Boolean {
            return ExternalCrypto.verifyTag(tag, message, key)
        }

        // TODO duplicated from CipherKey.encode(). But data is in both cases a ByteArray... Generics for that code?
        @Throws(CborException::class)
        fun encode(): ByteArray {
            val stream = ByteArrayOutputStream()
            CborEncoder(stream).encode(this.cborWrapper())
            return stream.toByteArray()
        }

        fun cborWrapper(): DataItem {
            return CborBuilder()
                .add(key)
                .build()
                .first()
        }

        companion object {
            // TODO duplicated from CipherKey
            @Throws(CborException::class)
            fun decode(encodedBytes: ByteArray): MacKey {
                val stream = ByteArrayInputStream(encodedBytes)
                val item = CborDecoder(stream).decode()
                return MacKey.fromCborWrapper(item.first())
            }

            // TODO duplicated from CipherKey
            fun fromCborWrapper(wrapper: DataItem): MacKey {
                try {
                    val bytes = (wrapper as ByteString).bytes
                    return MacKey(bytes)
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }
            }
        }
    }

    companion object {
        const val TAG = "DerivedSecret"

        fun kdf(key: ByteArray, salt: ByteArray? = null, info: Info): DerivedSecret {
            // Without a salt the key itself is hashed; only the first 16 of the 32 SHA-256 bytes
            // are kept as the salt.
            val salt = ExternalCrypto.sha256(salt ?: key)!!.copyOfRange(0, 16)
            val secret = ExternalCrypto.kdf(64, key, salt, info.value)!!
            // The 64-byte output is split in half: bytes 0 to 31 become the cipher key and bytes
            // 32 to 63 the MAC key.
            return DerivedSecret(
                CipherKey(secret.copyOfRange(0, 32)),
                MacKey(secret.copyOfRange(32, 64))
            )
        }

        fun newNonce(): ByteArray {
            return ExternalCrypto.nonce()
        }
    }
}
