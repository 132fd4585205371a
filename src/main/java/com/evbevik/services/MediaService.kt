package com.evbevik.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.evbevik.entities.Message
import com.evbevik.persistence.FileBackend
import com.evbevik.ui.Callback
import com.evbevik.utils.HttpUtils
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import java.util.concurrent.Executors
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Avatars and encrypted chat images over HTTPS, at the address of the preference "https_base".
 * Calls that declare IOException block the calling thread; the others run on their own thread.
 */
class MediaService(private val service: XmppConnectionService, private val fileBackend: FileBackend) {

    /**
     * One daemon thread: queued raw avatar downloads run one at a time, in order, and the thread
     * does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

    private fun url(path: String): URL =
        URL(service.preferences.getString("https_base", "https://203.0.113.10:8443") + path)

    /**
     * A new TLS context for every request, in which the memorizing trust manager alone judges
     * server certificates.
     */
    private fun sslSocketFactory(): SSLSocketFactory {
        val sc = SSLContext.getInstance("TLS")
        sc.init(null, arrayOf<X509TrustManager>(service.memorizingTrustManager), service.rng)
        return sc.socketFactory
    }

    private fun hostnameVerifier(): HostnameVerifier =
        service.memorizingTrustManager.wrapHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())

    /**
     * Uploads the own avatar of the number (stored under its row id); success(200) once stored.
     */
    fun uploadAvatar(id: Int, lnum: Long, callback: Callback<Int>) {
        // success gets whatever code the upload reports; error(500) only when the call below
        // throws, including a throw from the callback itself.
        try {
            HttpUtils.exponentialBackoff({
                HttpUtils.uploadFile(sslSocketFactory(), hostnameVerifier(),
                    Uri.parse(fileBackend.getOwnAvatarPath(id.toString())), url("/avatar/upload/$lnum"), null, null
                ) { _, code, _ -> callback.success(code) }
            }, 3)
        } catch (e: Exception) {
            callback.error(500)
        }
    }

    /**
     * Stores the avatar of the contact (row id) and reports success(200), or error(404) when the
     * number has none.
     */
    @Throws(IOException::class)
    fun downloadAvatar(id: Int, lnum: Long, callback: Callback<Int>) {
        // A failure other than 404 calls neither callback method.
        HttpUtils.exponentialBackoffByStatus({
            HttpUtils.downloadFile(sslSocketFactory(), hostnameVerifier(), url("/avatar/download/$lnum")) { ok, code, bytes ->
                if (ok) {
                    // On success the body is taken as present; a null body throws
                    // NullPointerException here.
                    fileBackend.copyAvatarToPrivateStorage(id.toString(), bytes!!, false)
                    callback.success(code)
                } else if (code == 404) {
                    callback.error(code)
                }
            }
        }, 3)
    }

    /**
     * The avatar of the number as a bitmap; error when it has none or it can't be had.
     */
    fun downloadAvatar(lnum: Long, callback: Callback<Bitmap>) {
        downloadRawAvatar(lnum, object : Callback<ByteArray> {
            override fun success(bytes: ByteArray?) {
                // decodeByteArray gives null for bytes that are no image, which becomes
                // error(null) just as a missing avatar does.
                val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                if (bitmap != null) callback.success(bitmap) else callback.error(null)
            }

            override fun error(bytes: ByteArray?) = callback.error(null)
        })
    }

    /**
     * The avatar's bytes, success(null) when the number has none.
     */
    fun downloadRawAvatar(lnum: Long, callback: Callback<ByteArray>) {
        executor.execute {
            try {
                // Stays null unless a download succeeds, so a missing avatar and a failed status
                // both end in success(null); only a thrown exception gives error(null).
                var avatar: ByteArray? = null
                HttpUtils.exponentialBackoffByStatus({
                    HttpUtils.downloadFile(sslSocketFactory(), hostnameVerifier(), url("/avatar/download/$lnum")) { ok, _, bytes ->
                        if (ok) avatar = bytes
                    }
                }, 3)
                callback.success(avatar)
            } catch (e: Exception) {
                callback.error(null)
            }
        }
    }

    /**
     * Deletes the number's avatar on the server; the callback may be null.
     */
    @Throws(IOException::class)
    fun postAvatarDeleted(lnum: Long, callback: Callback<Int>?) {
        // The block yields true only for status 200; the callback gets success only when ok and
        // never gets error.
        HttpUtils.exponentialBackoff({
            HttpUtils.post(sslSocketFactory(), hostnameVerifier(), url("/avatar/delete/$lnum")) { ok, code ->
                if (ok) callback?.success(code)
            } == 200
        }, 3)
    }

    /**
     * Uploads the image file AES-encrypted with key and iv, and gives the SHA-256 of the plain
     * file, by which the receiver checks it.
     */
    @Throws(IOException::class)
    fun encryptAndSendImage(fileUri: Uri?, key: ByteArray, iv: ByteArray, callback: Callback<ByteArray>) {
        // A null uri fails at once, before any connection is opened.
        val uri = fileUri ?: throw FileNotFoundException()
        HttpUtils.exponentialBackoff({
            HttpUtils.uploadFile(sslSocketFactory(), hostnameVerifier(), uri, url("/image/upload"), key, iv) { _, _, digest ->
                callback.success(digest)
            }
        }, 3)
    }

    /**
     * Fetches the image the message names, decrypts it with the message's key and iv, checks its
     * hash and stores it as the message's image.
     */
    @Throws(IOException::class)
    fun downloadImage(message: Message, callback: Callback<Message>) {
        // keyAndIv may be null; the download then gets null for both key and iv.
        val keyAndIv = Message.getAesKeyAndIv(message.body)
        HttpUtils.exponentialBackoff({
            HttpUtils.downloadAndPersistFile(sslSocketFactory(), hostnameVerifier(),
                url("/image/download/" + message.imageFilenameToDownload), fileBackend.getImageMessagePath(message),
                keyAndIv?.key, keyAndIv?.iv, Message.getMediaHash(message.body)
            ) { ok, _, _ -> if (ok) callback.success(message) else callback.error(message) }
        }, 3)
    }
}
