/*
 * Runs CryptoHelper and MyTrustManager under Robolectric, which gives them an application context.
 * One test encrypts with a fresh AES key and IV, carries them in an image message body and checks
 * that Message.getAesKeyAndIv recovers them. The other stores a PEM certificate from the test
 * resources and checks that checkServerTrusted accepts that certificate and refuses another.
 */
package com.evbevik.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.evbevik.entities.Message;
import com.evbevik.trustmanager.MyTrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void imageKeyAndIvFromTheBodyDecryptWhatWasEncrypted() {
        // A random 16-byte key and IV, so the round trip does not depend on any fixed value.
        byte[] key = CryptoHelper.getBytes(16);
        byte[] iv = CryptoHelper.getBytes(16);
        byte[] plain = "an image".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = CryptoHelper.aesEncrypt(plain, key, iv);

        // Key and IV go after the fourth comma, following the fields the parser passes over.
        String body = "1234,1280,960,some-uuid.jpg," + CryptoHelper.concatenateBytes(key, iv);
        CryptoHelper.KeyAndIv keyAndIv = Message.getAesKeyAndIv(body);

        // Decrypting with what the parser returned gives back the plain bytes only if both the key
        // and the IV were read intact.
        assertArrayEquals(plain, CryptoHelper.aesDecrypt(encrypted, keyAndIv.key, keyAndIv.iv));
    }

    @Test
    public void trustsThePinnedCertificateOnly() throws Exception {
        X509Certificate pinned = certificate("pinned.pem");
        // The certificate is stored through one instance and read through a new one, so the store
        // outlives the instance that wrote it.
        new MyTrustManager(app).storeCert("evbevik.com", pinned);
        MyTrustManager trustManager = new MyTrustManager(app);

        assertEquals(pinned, trustManager.getCertificate("evbevik.com"));
        trustManager.checkServerTrusted(new X509Certificate[]{pinned}, "ECDHE_ECDSA");
        try {
            // A different certificate from the resources must be refused with a
            // CertificateException.
            trustManager.checkServerTrusted(new X509Certificate[]{certificate("other.pem")}, "ECDHE_ECDSA");
            fail("an unknown self-signed certificate was trusted");
        } catch (CertificateException expected) {
        }
    }

    private static X509Certificate certificate(String name) throws Exception {
        // Reads from /certs on the test classpath, and try-with-resources closes the stream after
        // parsing.
        try (InputStream in = CryptoTest.class.getResourceAsStream("/certs/" + name)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
