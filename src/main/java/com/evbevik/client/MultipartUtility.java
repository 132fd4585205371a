/*
 * Builds and sends one multipart/form-data POST over HTTPS. The constructor configures the
 * connection and opens its output stream. Each addFilePart or aesEncryptAndAddFilePart call writes
 * a part header, the file bytes (plain or AES-encrypted) and a line break. finish writes the
 * closing boundary and reads the status. Calls must come in that order, and each object serves one
 * request, since finish closes the stream and disconnects. Every part hashes the plain file bytes
 * with SHA-256, whether or not the digest is returned.
 */
package com.evbevik.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * One multipart/form-data POST over HTTPS: file parts are streamed as they are added, finish()
 * closes the body and fails unless the server answers 2xx.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";
    /**
     * The delimiter between parts is also named in the Content-Type header, so both must use this
     * one value.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final HttpsURLConnection connection;
    private final OutputStream out;

    public MultipartUtility(URL url, SSLSocketFactory sslSocketFactory, HostnameVerifier hostnameVerifier) throws IOException {
        connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(sslSocketFactory);
        connection.setHostnameVerifier(hostnameVerifier);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // Chunk length 0 picks the default chunk size, so the body is streamed without its length
        // being known in advance.
        connection.setChunkedStreamingMode(0);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream here starts the connection, so all request setup must come
        // before this line.
        out = connection.getOutputStream();
    }

    /** Adds the file as it is; returns its SHA-256 when computeDigest is set, else null. */
    public byte[] addFilePart(String name, File file, boolean computeDigest) throws IOException {
        return addFilePart(name, file, null, computeDigest);
    }

    /**
     * Adds the file encrypted with AES/CBC (PKCS#7 padding); returns the SHA-256 of the plain file
     * when computeDigest is set, else null.
     */
    public byte[] aesEncryptAndAddFilePart(String name, File file, byte[] key, byte[] iv, boolean computeDigest) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key length selects AES-128, 192 or 256. A key or IV of the wrong length surfaces
            // as an IOException.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return addFilePart(name, file, cipher, computeDigest);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private byte[] addFilePart(String name, File file, Cipher cipher, boolean computeDigest) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // Example header for name "file" and file a.bin: --boundary, CRLF, Content-Disposition:
        // form-data; name="file"; filename="a.bin", CRLF, the Content-Type line, then an empty
        // line before the bytes.
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
                if (cipher == null) {
                    out.write(buffer, 0, read);
                } else {
                    // update may return null while the input is shorter than a block; the cipher
                    // keeps those bytes for the next call.
                    byte[] chunk = cipher.update(buffer, 0, read);
                    if (chunk != null) out.write(chunk);
                }
            }
            // doFinal flushes the held bytes plus padding, so a 32-byte file gives 48 bytes on the
            // wire and a 10-byte file gives 16.
            if (cipher != null) out.write(cipher.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // Ends the part's data so that the next boundary starts on its own line.
        write(LINE_FEED);
        return computeDigest ? digest.digest() : null;
    }

    public void finish() throws IOException {
        try {
            write("--" + boundary + "--" + LINE_FEED);
            out.close();
            // getResponseCode waits for the server's answer to the whole body.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("upload failed with HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                while (in.read() != -1) {
                    // the answer carries nothing the caller needs
                }
            }
        } finally {
            // Runs on failure too, including a non-2xx status.
            connection.disconnect();
        }
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
