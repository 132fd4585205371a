/*
 * Thin static wrappers that forward each call, with arguments and int status unchanged, to one
 * shared SodiumJava instance. The exception is the BLAKE2b wrapper, which fixes an empty input and
 * resizes the personal bytes.
 */
package com.evbevik.doubleratchet.jni;

import com.goterl.lazysodium.SodiumJava;
import com.sun.jna.Pointer;

import java.util.Arrays;

/**
 * The libsodium calls of the double ratchet, over lazysodium's bindings.
 */
public class Sodium {

    /**
     * Built when the class is first loaded and shared by every wrapper.
     */
    private static final SodiumJava sodium = new SodiumJava();

    /**
     * libsodium expects this call before its other functions are used.
     */
    public static int sodium_init() {
        return sodium.sodium_init();
    }

    public static void randombytes_buf(byte[] buf, int size) {
        sodium.randombytes_buf(buf, size);
    }

    public static int crypto_hash_sha256(byte[] out, byte[] in, int inlen) {
        return sodium.crypto_hash_sha256(out, in, inlen);
    }

    // BLAKE2b keyed with key, salt and personal (16 bytes each, personal zero-padded), over no input
    public static int crypto_generichash_blake2b_salt_personal_no_input(byte[] out, int outlen, byte[] key, int keylen,
                                                                       byte[] salt, byte[] personal) {
        // A null input with length 0 hashes the empty message. Arrays.copyOf pads a shorter
        // personal with zero bytes or cuts a longer one to 16, while key and salt go through as
        // given.
        return sodium.crypto_generichash_blake2b_salt_personal(out, outlen, null, 0L, key, keylen, salt,
                Arrays.copyOf(personal, 16));
    }

    public static int crypto_stream_chacha20_xor(byte[] c, byte[] m, int mlen, byte[] n, byte[] k) {
        // XORs with the ChaCha20 keystream, so the same call both encrypts and decrypts.
        return sodium.crypto_stream_chacha20_xor(c, m, mlen, n, k);
    }

    public static int crypto_auth(byte[] out, byte[] in, int inlen, byte[] k) {
        return sodium.crypto_auth(out, in, inlen, k);
    }

    public static int crypto_auth_verify(byte[] h, byte[] in, int inlen, byte[] k) {
        // Returns 0 only when the tag matches.
        return sodium.crypto_auth_verify(h, in, inlen, k);
    }

    public static int crypto_sign(byte[] sm, Pointer smlen, byte[] m, int mlen, byte[] sk) {
        return sodium.crypto_sign(sm, smlen, m, mlen, sk);
    }

    public static int crypto_sign_detached(byte[] sig, Pointer siglen, byte[] m, int mlen, byte[] sk) {
        // The signature goes into sig alone, whereas crypto_sign writes signature and message
        // together into sm.
        return sodium.crypto_sign_detached(sig, siglen, m, mlen, sk);
    }

    public static int crypto_sign_verify_detached(byte[] sig, byte[] m, int mlen, byte[] pk) {
        return sodium.crypto_sign_verify_detached(sig, m, mlen, pk);
    }

    public static int crypto_scalarmult(byte[] q, byte[] n, byte[] p) {
        return sodium.crypto_scalarmult(q, n, p);
    }

    public static int crypto_sign_keypair(byte[] pk, byte[] sk) {
        return sodium.crypto_sign_keypair(pk, sk);
    }

    public static int crypto_sign_ed25519_pk_to_curve25519(byte[] curvePk, byte[] edPk) {
        // These two convert Ed25519 signing keys to Curve25519 keys for use with
        // crypto_scalarmult.
        return sodium.crypto_sign_ed25519_pk_to_curve25519(curvePk, edPk);
    }

    public static int crypto_sign_ed25519_sk_to_curve25519(byte[] curveSk, byte[] edSk) {
        return sodium.crypto_sign_ed25519_sk_to_curve25519(curveSk, edSk);
    }
}
