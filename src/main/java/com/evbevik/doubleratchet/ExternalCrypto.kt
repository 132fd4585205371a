/*
 * Thin wrappers over libsodium, reached through the Sodium JNI binding, supply the randomness,
 * hashing, key derivation, stream encryption, authentication, signing and Curve25519 key agreement
 * primitives. Each helper allocates an output array of the size the primitive produces, hands it
 * to the native call and returns it. A nonzero native status becomes null, and verification
 * results become a Boolean. No state is shared between calls.
 */
package com.evbevik.doubleratchet

import com.evbevik.doubleratchet.jni.Sodium

class ExternalCrypto {

    companion object {
        const val TAG = "ExternalCrypto"

        fun randomBytes(length: Int): ByteArray {
            val result = ByteArray(length)
            Sodium.randombytes_buf(result, length)
            return result
        }

        /**
         * Eight bytes is the nonce length of the original ChaCha20 stream cipher that chacha20
         * below uses.
         */
        fun nonce(): ByteArray {
            val result = ByteArray(8)
            Sodium.randombytes_buf(result, 8)
            return result
        }

        fun sha256(bytes: ByteArray): ByteArray? {
            val result = ByteArray(32)
            val error = Sodium.crypto_hash_sha256(result, bytes, bytes.size)
            if (error != 0) {
                return null;
            }
            return result
        }

        /**
         * Derives outlength bytes with keyed BLAKE2b over no input, using salt and info as the
         * BLAKE2b salt and personalization, so changing any of key, salt or info changes the
         * output.
         */
        fun kdf(outlength: Int, key: ByteArray, salt: ByteArray, info: ByteArray): ByteArray? {
            val result = ByteArray(outlength)
            // BLAKE2b accepts keys of at most 64 bytes, so a longer key is first reduced to its
            // 32-byte SHA-256 digest; a 100-byte key therefore becomes a 32-byte key, and a failed
            // hash throws instead of returning null.
            val hashKey = if (key.size > 64) sha256(key)!! else key;
            val error =
                Sodium.crypto_generichash_blake2b_salt_personal_no_input(result, outlength, hashKey, hashKey.size, salt, info)
            if (error != 0) {
                return null;
            }
            return result
        }

        /**
         * XORs input with the keystream, so the same call both encrypts and decrypts, and the
         * output is as long as the input.
         */
        fun chacha20(input: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray? {
            val result = ByteArray(input.size)
            val error = Sodium.crypto_stream_chacha20_xor(result, input, input.size, nonce, key)
            if (error != 0) {
                return null;
            }

            return result
        }

        /**
         * crypto_auth yields a fixed 32-byte tag for any message length.
         */
        fun tag(message: ByteArray, secretKey: ByteArray): ByteArray? {
            val out = ByteArray(32)
            val error = Sodium.crypto_auth(out, message, message.size, secretKey)
            if (error != 0) {
                return null;
            }
            return out
        }

        /**
         * True only when libsodium reports that the tag matches the message under this key.
         */
        fun verifyTag(tag: ByteArray, message: ByteArray, secretKey: ByteArray): Boolean {
            return Sodium.crypto_auth_verify(tag, message, message.size, secretKey) == 0;
        }

        /**
         * Combined mode puts the 64-byte signature before the message, so a 10-byte message yields
         * 74 bytes.
         */
        fun sign(message: ByteArray, secretKey: ByteArray): ByteArray? {
            val result = ByteArray(message.size + 64)
            val error = Sodium.crypto_sign(result, null, message, message.size, secretKey)
            if (error != 0) {
                return null;
            }
            return result
        }

        fun signature(message: ByteArray, secretKey: ByteArray): ByteArray? {
            val result = ByteArray(64)
            val error = Sodium.crypto_sign_detached(result, null, message, message.size, secretKey)
            if (error != 0) {
                return null;
            }
            return result
        }

        fun verifySignature(signature: ByteArray, message: ByteArray, publicKey: ByteArray): Boolean {
            return Sodium.crypto_sign_verify_detached(
                signature,
                message,
                message.size,
                publicKey
            ) == 0;
        }

        /**
         * The secret scalar comes first in the native call, the reverse of this method's parameter
         * order.
         */
        fun sharedSecret(publicCurve: ByteArray, secretCurve: ByteArray): ByteArray? {
            val result = ByteArray(32);
            val error = Sodium.crypto_scalarmult(result, secretCurve, publicCurve);
            if (error != 0) {
                return null;
            }
            return result;
        }

        /**
         * Returns an Ed25519 pair of 32-byte public key and 64-byte secret key, in that order.
         */
        fun keyPair(): Pair<ByteArray, ByteArray>? {
            val publicKey = ByteArray(32)
            val privateKey = ByteArray(64)

            val error = Sodium.crypto_sign_keypair(publicKey, privateKey);
            if (error != 0) {
                return null;
            }
            return Pair<ByteArray, ByteArray>(
                publicKey,
                privateKey
            )
        }

        /**
         * Turns an Ed25519 signing key into the Curve25519 form that sharedSecret needs, so one
         * identity key pair serves both signing and key agreement.
         */
        fun fromEd25519PublicKey(key: ByteArray): ByteArray? {
            // note edwards form
            val result = ByteArray(32)
            // ed25519 pk to curve25519 pk
            val error = Sodium.crypto_sign_ed25519_pk_to_curve25519(result, key);
            if (error != 0) {
                return null;
            }
            return result;
        }

        fun fromEd25519SecretKey(key: ByteArray): ByteArray? {
            // note edwards form
            val result = ByteArray(32)
            // ed25519 sk to curve25519 sk
            val error = Sodium.crypto_sign_ed25519_sk_to_curve25519(result, key);
            if (error != 0) {
                return null;
            }
            return result;
        }
    }
}
