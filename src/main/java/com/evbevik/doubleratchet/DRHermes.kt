/*
 * Turns application strings into Double Ratchet traffic: outgoing text is encrypted through a
 * DoubleRatchet session queue and base64 encoded, and incoming envelopes are decoded and decrypted
 * back to text. Both constructors create a local identity when none is stored. When encryption
 * fails for lack of a session, or because the local identity changed, the text is sent in the
 * clear with a base64 pre-key bundle attached, and the receiver's processIncoming passes that
 * bundle to prepareSession. processOutgoing and processIncoming map every failure to a Message or
 * Result value instead of throwing.
 */
package com.evbevik.doubleratchet

import android.content.Context
import java.io.File

class DRHermes {
    companion object {
        private const val TAG = "DRHermes"
    }

    val doubleRatchet: DoubleRatchet
    constructor(fileStorePath: File) {
        doubleRatchet = DoubleRatchet(fileStorePath)
        if (doubleRatchet.fetchLocalIdentity() == null) {
            doubleRatchet.generateLocalIdentity()
        }
    }

    constructor(context: Context) {
        // getDir opens, or creates, an app-private directory with this name, so the store lives in
        // the app's internal storage.
        doubleRatchet = DoubleRatchet(context.getDir("doubleratchet", Context.MODE_PRIVATE))
        if (doubleRatchet.fetchLocalIdentity() == null) {
            doubleRatchet.generateLocalIdentity()
        }
    }

    fun delete() : Unit {
        doubleRatchet.delete()
    }

    fun clear() : Boolean = doubleRatchet.clear()

    fun reset() : Boolean = doubleRatchet.reset()

    sealed class Result {
        // we successfully deserialized a received message and can show it to user
        class Decrypted : Result()
        // the received message had no encrypted part
        class NothingToDecrypt : Result()

        // Failed to properly decrypt a received message.
        class DecryptionError : Result()               // we failed to decrypt the message. don't show to user
        // the local identity has changed.
        class LocalIdentityChanged : Result()
        // there is no local identity yet.
        class NeedInitialization : Result()
        // there is no session for this conversation yet.
        class NoSession : Result()
    }

    sealed class Message {
        class Encrypted(val envelope: String) : Message()
        class Plain(val text: String,
                    val offer: String? // base64 encoded
        ) : Message()
    }

    /**
     * Catch clauses are tried in order, so the specific ratchet errors must stay above the
     * catch-all Exception. For example, with no session for "s1", processOutgoing("hi", "s1")
     * returns Plain("hi", offer) rather than an Encrypted envelope.
     */
    fun processOutgoing(message: String, sessionId: String) : Message {
        return try {
            val cipher = encrypt(message, sessionId)
            Message.Encrypted(cipher)
        } catch (error: DoubleRatchetError.NoLocalIdentity) {
            Message.Plain(message, null)
        } catch (error: DoubleRatchetError.NoSession) {
            maybeKeyed(message, sessionId)
        } catch (error: DRError.LocalIdentityChanged) {
            maybeKeyed(message, sessionId)
        } catch (exception: Exception) {
            Message.Plain(message, null)
        }
    }
    private fun maybeKeyed(message: String, sessionId: String): Message {
        return try {
            val offer = preKeyOffer(sessionId)
            // The offer bundle is base64 encoded with the DEFAULT flags, the same flags
            // processIncoming uses to decode it.
            Message.Plain(message, android.util.Base64.encodeToString(offer.encode(), android.util.Base64.DEFAULT))
        } catch (e: Exception) {
            // If no offer can be built, the text is still sent in the clear, just without a
            // bundle.
            Message.Plain(message, null)
        }
    }

    fun processIncoming(message: Message, sessionId: String): Pair<Result, Message> {
        when (message) {
            is Message.Encrypted -> {
                return try {
                    val decrypted = decrypt(message.envelope, sessionId)
                    // The decrypted Plain never carries an offer.
                    Pair(Result.Decrypted(), Message.Plain(decrypted, null))
                } catch (error: DRError.Decoding) {
                    // A malformed base64 envelope and any unexpected failure both end as
                    // DecryptionError; the original envelope is returned so the caller still has
                    // it.
                    Pair(Result.DecryptionError(), message)
                } catch (error: DoubleRatchetError.NoLocalIdentity) {
                    Pair(Result.NeedInitialization(), message)
                } catch (error: DoubleRatchetError.NoSession) {
                    Pair(Result.NoSession(), message)
                } catch (error: DRError.LocalIdentityChanged) {
                    Pair(Result.LocalIdentityChanged(), message)
                } catch (error: Exception) {
                    Pair(Result.DecryptionError(), message)
                }
            }
            is Message.Plain -> {
                if (message.offer != null) {
                    try {
                        // Failing to decode an offer or to set up a session from it is ignored;
                        // the plaintext is still delivered.
                        val data = android.util.Base64.decode(message.offer, android.util.Base64.DEFAULT)
                        processOfferedPreKey(DRKeys.PreKeyBundle.decode(data), sessionId)
                    } catch (error: Exception) { }
                }
                // NothingToDecrypt is returned whether or not an offer was present or applied, so
                // the result does not show whether a session was set up.
                return Pair(Result.NothingToDecrypt(), message)
            }
        }
    }

    private fun decrypt(envelope: String, sessionId: String) : String {
        val queue = doubleRatchet.queue(sessionId)

        val decoded: ByteArray = try {
            // Android's decode throws IllegalArgumentException on bad base64; rethrowing it as
            // DRError.Decoding separates bad input from ratchet failures, though processIncoming
            // maps both to DecryptionError.
            android.util.Base64.decode(envelope, android.util.Base64.DEFAULT)
        } catch (e: Exception) {
            throw DRError.Decoding()
        }

        val dataOut = queue.decrypt(decoded, sessionId)
        // Kotlin's String(ByteArray) decodes UTF-8, which matches the toByteArray call in encrypt.
        return String(dataOut)
    }



    private fun encrypt(plain: String, sessionId: String) : String {
        val queue = doubleRatchet.queue(sessionId)

        val cipher = queue.encrypt(plain.toByteArray(), sessionId)
        // The DEFAULT flags wrap lines every 76 characters and add a trailing newline; decrypt
        // decodes with the same flags, which accept that layout.
        return android.util.Base64.encodeToString(cipher, android.util.Base64.DEFAULT)
    }

    private fun preKeyOffer(sessionId: String) : DRKeys.PreKeyBundle {
        val queue = doubleRatchet.queue(sessionId)

        return queue.preKeyOffer(sessionId)
    }

    private fun processOfferedPreKey(bundle: DRKeys.PreKeyBundle, sessionId: String) {
        val queue = doubleRatchet.queue(sessionId)
        queue.prepareSession(bundle, sessionId)
    }

    fun hasSession(id: String) : Boolean = doubleRatchet.hasSession(id)

    fun resetSession(id: String) : Unit = doubleRatchet.queue(id).deleteSession(id)

}
