/*
 * Runs blocks with randomized, doubling retry delays and performs single HTTPS downloads,
 * decrypting downloads, multipart uploads and bodiless POSTs. Each transfer method first installs
 * the given socket factory and hostname verifier as the process-wide HttpsURLConnection defaults,
 * so they also apply to later connections opened elsewhere. Each transfer reports its outcome
 * through a completion callback and also returns a value. Exceptions are printed and rethrown.
 * downloadFile's Int result matches the block type that exponentialBackoffByStatus expects.
 */
package com.evbevik.utils

import android.net.Uri
import com.evbevik.client.MultipartUtility
import com.evbevik.persistence.ImageCopyException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.Random
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

class HttpUtils {
    companion object {
        const val TAG = "HttpUtils"
        private val random = Random()
        private const val BACKOFF_MILLI_SECONDS = 1000
        /**
         * Runs block up to maxAttempts times. A false result is treated like an IOException. Other
         * exceptions propagate at once without a retry. With maxAttempts of 3 and a starting delay
         * of 1500 ms, it waits 1500 ms and then 3000 ms, and the third failure rethrows.
         */
        fun exponentialBackoff(block: () -> Boolean, maxAttempts: Int = 3) {
            // The starting delay falls between 1000 and 1999 ms.
            var delay = (BACKOFF_MILLI_SECONDS + random.nextInt(BACKOFF_MILLI_SECONDS)).toLong()
            repeat(maxAttempts) { attempt ->
                try {
                    return if (block.invoke()) Unit else throw IOException()
                } catch (e: IOException) {
                    if (attempt == maxAttempts - 1) {
                        throw e
                    }
                    try {
                        Thread.sleep(delay)
                    } catch (ie: InterruptedException) {
                        // Restores the interrupt flag and goes straight to the next attempt
                        // without finishing the wait.
                        Thread.currentThread().interrupt()
                    }
                    delay *= 2
                }
            }
            // Reached only when maxAttempts is zero or negative, because repeat then runs no
            // attempts.
            throw IOException()
        }
        fun exponentialBackoffByStatus(block: () -> Int, maxAttempts: Int = 3) { // 2XX and 404 finish, other codes are retried
            var delay = (BACKOFF_MILLI_SECONDS + random.nextInt(BACKOFF_MILLI_SECONDS)).toLong()
            repeat(maxAttempts) { attempt ->
                try {
                    // The attempt ends on a 2xx or 404 status. Any other status becomes an
                    // IOException so that the catch below retries it.
                    return when(block.invoke()) {
                        in 200..299 -> Unit
                        404 -> Unit
                        else -> throw IOException()
                    }
                } catch (e: IOException) {
                    if (attempt == maxAttempts - 1) {
                        throw e
                    }
                    try {
                        Thread.sleep(delay)
                    } catch (ie: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                    delay *= 2
                } catch (e: ImageCopyException) {
                    // An ImageCopyException ends the whole retry loop quietly, with no retry and
                    // no error.
                    return
                } catch (e: IllegalArgumentException) {
                    // The wrapped exception is thrown from a catch block, so it leaves the loop at
                    // once rather than being retried.
                    throw IOException(e.message, e)
                }
            }
            throw IOException()
        }
        fun downloadFile( //no backoff attempts here
            sslSocketFactory: SSLSocketFactory,
            hostnameVerifier: HostnameVerifier,
            url: URL,
            completion: (Boolean, Int, ByteArray?) -> Unit,
        ): Int{
            var connection: HttpsURLConnection? = null
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory)
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier)
            val outStream = ByteArrayOutputStream()
            try {
                connection = url.openConnection() as HttpsURLConnection
                // On a non-2xx status, the code is passed to completion and returned, and the body
                // is never read.
                if (connection.responseCode !in 200..299) {
                    completion.invoke(false, connection.responseCode, null)
                    return connection.responseCode
                }
                val inStream = connection.inputStream
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var len: Int
                while (inStream.read(buffer, 0, buffer.size).also { len = it } != -1) {
                    outStream.write(buffer, 0, len)
                }
                val bytes = outStream.toByteArray()

                // Bodies of 1000 bytes or fewer count as failures. An 800-byte body yields (false,
                // 500, bytes) and a return value of 500.
                if (bytes.size > 1000) {
                    completion.invoke(true, 200, bytes)
                    return 200
                }
                completion.invoke(false, 500, bytes)
                return 500
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            } finally {
                connection?.disconnect()
            }
        }

        fun downloadAndPersistFile(
            sslSocketFactory: SSLSocketFactory,
            hostnameVerifier: HostnameVerifier,
            url: URL,
            path: String,
            keyBytes: ByteArray? = null,
            ivBytes: ByteArray? = null,
            hash: ByteArray?,
            completion: (Boolean, Int?, File?) -> Unit,
        ): Boolean{
            var connection: HttpsURLConnection? = null
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory)
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier)
            try {
                // No status check is made here. For error statuses, connection.inputStream throws,
                // so that case ends in the catch below.
                connection = url.openConnection() as HttpsURLConnection

                // Decryption happens only when both the key and the IV are given. If either is
                // null, the raw body is read.
                val inStream = if (keyBytes!=null && ivBytes!=null) {
                    val key = SecretKeySpec(keyBytes, "AES")
                    val iv = IvParameterSpec(ivBytes)

                    val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                    cipher.init(Cipher.DECRYPT_MODE, key, iv)

                    CipherInputStream(connection.inputStream, cipher)
                } else {
                    connection.inputStream
                }

                val outStream = ByteArrayOutputStream()
                val md = MessageDigest.getInstance("SHA-256")
                // The digest wraps the decrypted stream, so the SHA-256 is taken over the
                // plaintext, not over the bytes received.
                val digestInStream = DigestInputStream(inStream, md)

                val buffer = ByteArray(8 * 1024)
                var len: Int
                while (digestInStream.read(buffer, 0, buffer.size).also { len = it } != -1) {
                    outStream.write(buffer, 0, len)
                }
                digestInStream.close()

                val bytes = outStream.toByteArray()
                val doubleCheckHash = md.digest()

                // A null hash skips verification.
                val isValid = if (hash!=null) doubleCheckHash.contentEquals(hash) else true
                // The file is written only when the body is over 1000 bytes and the hash check
                // passes. An existing file at path is overwritten, because FileOutputStream
                // truncates it.
                if (bytes.size > 1000 && isValid) {
                    val file = File(path)
                    file.parentFile.mkdirs()
                    file.createNewFile()
                    val fileOutputStream = FileOutputStream(file.path)
                    fileOutputStream.write(bytes)
                    fileOutputStream.close()

                    completion.invoke(true, bytes.size, file)
                } else {
                    completion.invoke(false, null, null)
                }
                // Returns true whenever no exception occurs. Rejected content is reported only
                // through completion(false, null, null).
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            } finally {
                connection?.disconnect()
            }
        }

        fun uploadFile( //no backoff attempts here
            sslSocketFactory: SSLSocketFactory,
            hostnameVerifier: HostnameVerifier,
            sourceFileUri: Uri,
            url: URL,
            keyBytes: ByteArray? = null,
            ivBytes: ByteArray? = null,
            completion: (Boolean, Int, ByteArray?) -> Unit,
        ): Boolean {
            // The URI's string form is used directly as the file path.
            val sourceFile = File(sourceFileUri.toString())

            return try {
                val multipart = MultipartUtility(url, sslSocketFactory, hostnameVerifier)
                val digest: ByteArray?
                if(keyBytes!=null && ivBytes!=null) {
                    // The part is added under the field name "someFile". Whatever the part call
                    // returns is handed to completion as digest.
                    digest = multipart.aesEncryptAndAddFilePart("someFile", sourceFile, keyBytes, ivBytes, true)
                } else {
                    digest = multipart.addFilePart("someFile", sourceFile, true)
                }

                multipart.finish()

                // Success with 200 is reported once finish returns. No response status is read in
                // this method.
                completion.invoke(true, 200, digest)
                true
            } catch (e: IOException) {
                e.printStackTrace()
                throw e
            }
        }

        fun post(
            sslSocketFactory: SSLSocketFactory,
            hostnameVerifier: HostnameVerifier,
            url: URL,
            completion: (Boolean, Int) -> Unit,
        ): Int{
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory)
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier)
            var connection: HttpsURLConnection? = null
            try {
                // The POST carries no body. Reading responseCode is what sends the request.
                connection = url.openConnection() as HttpsURLConnection
                connection.requestMethod = "POST"
                // Only exactly 200 counts as success, so 201 or 204 are reported as false.
                completion.invoke(connection.responseCode == 200, connection.responseCode)
                return connection.responseCode
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            } finally {
                connection?.disconnect()
            }

        }
    }
}
