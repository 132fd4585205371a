/*
 * Supplies the byte-level pieces of message encryption: random bytes from one shared SecureRandom,
 * AES in CBC mode with padding, packing of a key and IV into one Base64 string and splitting the
 * 32 raw bytes back, lowercase hex, and X.509 parsing of a certificate from the app's assets.
 * Encryption and decryption share one private path that differs only in cipher mode, and both
 * report any failure as null rather than throwing, so callers must check the result.
 */
package com.evbevik.utils;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Random bytes, AES-CBC with PKCS#7 padding, the key and IV of an image message, hex and the
 * bundled server certificate.
 */
public class CryptoHelper {
    /**
     * Java calls this padding PKCS5, but for AES's 16-byte blocks it pads as PKCS#7 does: a 5-byte
     * input encrypts to 16 bytes, and a 16-byte input to 32.
     */
    private static final String AES = "AES/CBC/PKCS5Padding";
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    /**
     * One generator serves every getBytes call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class KeyAndIv {
        public final byte[] key;
        public final byte[] iv;

        KeyAndIv(byte[] key, byte[] iv) {
            this.key = key;
            this.iv = iv;
        }
    }

    public static byte[] getBytes(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** Base64 (NO_WRAP) of key followed by iv, as an image message carries them. */
    public static String concatenateBytes(byte[] key, byte[] iv) {
        byte[] both = new byte[key.length + iv.length];
        System.arraycopy(key, 0, both, 0, key.length);
        System.arraycopy(iv, 0, both, key.length, iv.length);
        return Base64.encodeToString(both, Base64.NO_WRAP);
    }

    /** Splits the 32 bytes of {@link #concatenateBytes} into a 16-byte key and a 16-byte iv. */
    public static KeyAndIv getKeyAndIv(byte[] both) {
        // Any other length, including an empty array, gives null instead of a partial pair.
        if (both == null || both.length != 32) {
            return null;
        }
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        System.arraycopy(both, 0, key, 0, 16);
        System.arraycopy(both, 16, iv, 0, 16);
        return new KeyAndIv(key, iv);
    }

    public static byte[] aesEncrypt(byte[] data, byte[] key, byte[] iv) {
        return aes(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] aesDecrypt(byte[] data, byte[] key, byte[] iv) {
        return aes(Cipher.DECRYPT_MODE, data, key, iv);
    }

    private static byte[] aes(int mode, byte[] data, byte[] key, byte[] iv) {
        try {
            // A fresh Cipher per call keeps calls independent, since a Cipher holds state from
            // init to doFinal.
            Cipher cipher = Cipher.getInstance(AES);
            // The key must be 16, 24 or 32 bytes and the IV 16, or init throws and the caller gets
            // null.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The high nibble comes first: byte 0xA5 (-91 signed) shifts to -6, and the mask turns
            // that into 10, giving 'a'; the low nibble gives '5'.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    public static X509Certificate parseCertificateFromAssets(Context context, String name) throws Exception {
        // try-with-resources closes the asset stream even when parsing throws; a missing asset or
        // a malformed certificate propagates to the caller.
        try (InputStream in = context.getAssets().open(name)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
