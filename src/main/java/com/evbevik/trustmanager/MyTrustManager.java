/*
 * Accepts a server's TLS chain if it verifies against certificates pinned in the app's own key
 * store, and otherwise only if the system trust manager accepts it; host names get the same
 * pinned-first treatment through wrapHostnameVerifier. The key store is loaded once from a file in
 * the app's files directory when the object is made, kept in memory, and rewritten whole by
 * storeCert. Client checks and accepted issuers go straight to the system trust manager.
 */
package com.evbevik.trustmanager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates kept in the app's own key store (pinned under an alias, saved in the
 * app's files) first, and otherwise whatever the system trusts.
 */
public class MyTrustManager implements X509TrustManager {

    private static final char[] PASSWORD = new char[0];

    private final File keyStoreFile;
    private final KeyStore keyStore;
    private final X509TrustManager defaultTrustManager;

    /**
     * keyStoreFile must be set before loadKeyStore, which reads it; the default trust manager
     * comes from the system store because null is passed.
     */
    public MyTrustManager(Context context) {
        keyStoreFile = new File(context.getFilesDir(), "keystore");
        keyStore = loadKeyStore();
        defaultTrustManager = trustManagerFor(null);
    }

    public X509Certificate getCertificate(String alias) {
        try {
            return (X509Certificate) keyStore.getCertificate(alias);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * The entry takes effect in memory first, then the whole store is written back to the file so
     * it survives a restart. Being synchronized with pinnedTrustManager, no trust manager is built
     * from the store while this runs.
     */
    public synchronized void storeCert(String alias, X509Certificate certificate) throws GeneralSecurityException, IOException {
        keyStore.setCertificateEntry(alias, certificate);
        try (OutputStream out = new FileOutputStream(keyStoreFile)) {
            keyStore.store(out, PASSWORD);
        }
    }

    /** Accepts a peer whose certificate is pinned, else asks the given verifier. */
    public HostnameVerifier wrapHostnameVerifier(final HostnameVerifier verifier) {
        return (hostname, session) -> {
            try {
                // Only the leaf certificate, chain[0], is looked up; a session with no verified
                // peer throws here and falls through to the given verifier.
                Certificate[] chain = session.getPeerCertificates();
                if (chain.length > 0 && isPinned(chain[0])) {
                    return true;
                }
            } catch (SSLPeerUnverifiedException ignored) {
            }
            return verifier.verify(hostname, session);
        };
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Rebuilt on each check, so a certificate stored by storeCert counts from the next
        // handshake on; null while the store is empty.
        X509TrustManager pinned = pinnedTrustManager();
        if (pinned != null) {
            // A pinned failure is not final: the chain gets a second try against the system trust
            // store, and only the system's exception reaches the caller.
            try {
                pinned.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException ignored) {
            }
        }
        defaultTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }

    private boolean isPinned(Certificate certificate) {
        try {
            return keyStore.getCertificateAlias(certificate) != null;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private synchronized X509TrustManager pinnedTrustManager() {
        try {
            // An empty store yields null so that checkServerTrusted goes straight to the system
            // trust manager.
            return keyStore.size() == 0 ? null : trustManagerFor(keyStore);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private KeyStore loadKeyStore() {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // An existing but unreadable file gives an empty store instead of an error.
            if (keyStoreFile.exists()) {
                try (InputStream in = new FileInputStream(keyStoreFile)) {
                    ks.load(in, PASSWORD);
                    return ks;
                } catch (IOException e) {
                    // an unreadable store starts again empty
                }
            }
            ks.load(null, PASSWORD);
            return ks;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null key store means the system's default trust anchors; the first X509TrustManager the
     * factory offers is returned.
     */
    private static X509TrustManager trustManagerFor(KeyStore ks) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(ks);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no X509TrustManager");
    }
}
