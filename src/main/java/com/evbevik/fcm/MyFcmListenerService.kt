/*
 * Turns FCM data pushes into broadcasts to EventReceiver. Every push is forwarded with its
 * "message" value, and call pushes also get caller, callee and session id extras. Those extras are
 * either decrypted from an AES payload keyed by the SHA-256 of the lowercased account username, or
 * copied from plain fields. Token refreshes become a separate broadcast with no extras.
 */
package com.evbevik.fcm

import android.content.Intent
import android.util.Base64
import com.evbevik.entities.Account
import com.evbevik.services.EventReceiver
import com.evbevik.utils.CryptoHelper
import com.evbevik.utils.CryptoUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Receives push messages from FCM and forwards them to EventReceiver
 *
 *
 * Note:
 * Code must never throw an exception
 */
class MyFcmListenerService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val map = message.data

        // If building the intent throws, nothing is broadcast and the push is dropped without
        // trace.
        try {
            // forward to service
            val messageType = map["message"]

            val i = Intent(this, EventReceiver::class.java)
            i.action = FCM_MESSAGE
            i.putExtra("message", messageType)
            // Only call pushes get extras; other types carry just the message string.
            if ("call" == messageType) {
                addCallExtras(i, map)
            }
            sendBroadcast(i)
        } catch (e: Exception) {
            return
        }

    }

    /**
     * Called when the FCM token is updated.
     */
    override fun onNewToken(token: String) {
        // refresh token
        val i = Intent(this, EventReceiver::class.java)
        // Carries no token, so the receiver has to fetch the current token itself.
        i.action = REFRESH_FCM_TOKEN
        sendBroadcast(i)
    }

    private fun addCallExtras(i: Intent, map: Map<String, String>) {
        val encrypted = map[""]
        // The encrypted form wins; the plain fields are read only when no encrypted payload is
        // present.
        if (encrypted != null) {
            val encryptedData = Base64.decode(encrypted, 0)
            val iv = map[""]
            if (iv == null)
                return
            // Lowercasing with a fixed English locale keeps the key independent of the device
            // locale; with no username, no call extras are added.
            val key = Account.getUsername()?.toLowerCase(Locale.ENGLISH)?.toByteArray() ?: return
            val decrypted = CryptoHelper.aesDecrypt(Base64.decode(iv, 0), CryptoUtils.sha256(key), encryptedData) ?: return
            // The layout is 4 skipped bytes, an 8-byte caller, an 8-byte callee, then the session
            // id, so 28 bytes guarantees at least 8 bytes of id.
            if (decrypted.size < 28) {
                return
            }
            // ByteBuffer reads big-endian, so bytes 4..11 of 00 00 00 00 00 00 00 C8 give caller
            // 200.
            val from = ByteBuffer.wrap(decrypted.copyOfRange(4, 12)).long
            val to = ByteBuffer.wrap(decrypted.copyOfRange(12, 20)).long
            val sid = String(decrypted.copyOfRange(20, decrypted.size))
            // The numbers are passed as decimal strings, so both paths put the same extra types on
            // the intent.
            addCallExtras(i, from.toString(), to.toString(), sid)
            return
        }
        // In the plain form, any missing field aborts adding extras, but the broadcast still goes
        // out with just the message.
        val from = map["cfrom"]
        if (from == null)
            return
        val to = map[""] ?: return
        val sid = map["session_id"] ?: return
        addCallExtras(i, from, to, sid)
    }

    private fun addCallExtras(i: Intent, from: String, to: String, sid: String) {
        i.putExtra("cfrom", from)
        i.putExtra("", to)
        i.putExtra("session_id", sid)
    }

    companion object {
        const val REFRESH_FCM_TOKEN = "refresh_gcm_token"
        const val FCM_MESSAGE = "gcm-message"

        const val TAG = "MyFcmListenerService"

        // strings used for unit test
        fun testDecryptCallPushMessage() {
            // Decrypts a fixed payload with the key "User" and throws IllegalStateException naming
            // the field if caller isn't 200, callee isn't 15000000000 or the id differs; a failed
            // decryption throws at the !! below.
            val callKey = ""
            val iv = ""
            val key = "User".toByteArray()
            val decrypted = CryptoHelper.aesDecrypt(Base64.decode(iv, 0), CryptoUtils.sha256(key), Base64.decode(callKey, 0))
            val from = ByteBuffer.wrap(decrypted!!.copyOfRange(4, 12)).long
            val to = ByteBuffer.wrap(decrypted.copyOfRange(12, 20)).long
            val sid = String(decrypted.copyOfRange(20, decrypted.size))
            if (from != 200L)
                throw IllegalStateException("from is equal to: " + from)
            if (to != 15000000000L)
                throw IllegalStateException("to is equal to: " + to)
            if (sid != "")
                throw IllegalStateException("sid is equal to: " + sid)
        }
    }
}
