/*
 * Encrypts and decrypts XML message bodies per double-ratchet session, and turns ratchet events
 * into system messages in chats. A session id joins a number id and a contact id with an
 * underscore. Splitting the id the same way recovers both parts, which are used to look up chats
 * and to filter sessions by contact. An outgoing body may get its text moved into an encrypted
 * child or may gain a prekey offer attribute. Incoming bodies are handled the reverse way, and
 * E2EError is thrown when decryption cannot go ahead. The secondary constructor registers this
 * object for ratchet callbacks and new-chat events.
 */
package com.evbevik.services

import android.content.Context
import co.nstant.`in`.cbor.CborException
import com.evbevik.doubleratchet.DRHermes
import com.evbevik.doubleratchet.DRKeys
import com.evbevik.doubleratchet.DoubleRatchet
import com.evbevik.entities.Chat
import com.evbevik.entities.CocoContact
import com.evbevik.entities.Message
import com.evbevik.utils.sha256
import com.evbevik.xml.Element
import java.io.IOException

class End2EndEncryptionService (
        private val hermes: DRHermes,
        private val persistenceService: PersistenceService
) : DoubleRatchet.SessionSecuredListener, DoubleRatchet.IdentityChangedListener {
    companion object {
        private const val TAG = "End2EndEncryptionServic"
    }

    private val encryptionTag = "e"
    private val prekeyOfferAttribute = "pko"

    /**
     * Only this constructor wires up the listeners. An instance built with the primary constructor
     * gets no session or identity callbacks and no chat-added hook.
     */
    constructor(
            context: Context,
            persistenceService: PersistenceService
    ): this(DRHermes(context), persistenceService) {
        hermes.doubleRatchet.sessionSecuredListener = this
        hermes.doubleRatchet.remoteIdentityChangedListener = this
        persistenceService.addChatListener { onChatAdded(it) }
    }

    fun clear(): Boolean {
        return hermes.clear()
    }

    @Throws(CborException::class, IOException::class)
    fun reset(): Boolean {
        return hermes.reset()
    }

    fun sessionId(number: com.evbevik.entities.Number, contact: CocoContact): String {
        return sessionId(number.id!!, contact.id!!)
    }

    /**
     * For example, number id 3 and contact id 17 give "3_17".
     */
    private fun sessionId(numberId: Int, contactId: Int): String {
        return "${numberId}_$contactId"
    }

    /**
     * Returns null unless the id splits into exactly two parts. "3_17" gives ("3", "17"), while
     * "3_17_2" or "317" give null. The parts stay strings, so callers compare them as text or
     * convert them.
     */
    private fun idsFromSession(sessionId: String): Pair<String, String>? {
        val list = sessionId.split("_")
        return if (list.size == 2) Pair(list[0], list[1]) else null
    }

    fun fingerprint(number: com.evbevik.entities.Number): String? {
        val pair = hermes.doubleRatchet.fetchLocalIdentity()
        // The fingerprint is salted with the SHA-256 of the number's lNum text. The result is null
        // when no local identity exists.
        return pair?.publicKey?.fingerprint(sha256(number.lNum.toString().toByteArray()))
    }

    fun fingerprint(contact: CocoContact): String? {
        // Most recent session with this contact
        val sessionId = hermes.doubleRatchet.allSessions()
                .filter {
                    // Matches on the contact half only, so sessions under any of the user's
                    // numbers qualify.
                    val pair = idsFromSession(it.first)
                    pair?.second == contact.id.toString()
                }
                .maxByOrNull { it.second }
                ?.first

        return sessionId?.let {
            val pair = hermes.doubleRatchet.remoteIdentity(it)
            pair?.publicKey?.fingerprint(sha256(contact.lNum.toString().toByteArray()))
        }
    }

    fun processOutgoing(body: Element, sessionId: String): Result {
        // A body with no text is left untouched.
        if (body.content == null) return Result.Unprocessed()
        val message = hermes.processOutgoing(body.content!!, sessionId)
        when (message) {
            is DRHermes.Message.Encrypted -> {
                // The plain text is cleared before the envelope is attached as the "e" child, so
                // the cleartext is not sent next to it.
                body.content = null
                val encryptedChild = Element(encryptionTag)
                encryptedChild.content = message.envelope
                body.addChild(encryptedChild)

                return Result.Encrypted()
            }
            is DRHermes.Message.Plain -> {
                val prekeyOffer = message.offer
                // When the ratchet returns plain text, the body keeps that text; only an attached
                // prekey offer makes the result Keyed.
                return if (prekeyOffer != null) {
                    body.setAttribute(prekeyOfferAttribute, prekeyOffer)

                    Result.Keyed()
                } else {
                    Result.Unprocessed()
                }
            }
        }
    }

    @Throws(E2EError.NeedResend::class, E2EError.DecryptionError::class)
    fun processIncoming(body: Element, sessionId: String): Result {
        if (body.hasChild(encryptionTag)) {
            val encryptedChild = body.findChild(encryptionTag)
            return if (encryptedChild.content != null) {
                val result = hermes.processIncoming(DRHermes.Message.Encrypted(encryptedChild.content!!), sessionId)

                // Only a Decrypted result paired with plain text replaces the body's children with
                // that text. Every other outcome throws: NeedResend for a changed local identity
                // or a missing session, and DecryptionError otherwise.
                when {
                    result.first is DRHermes.Result.Decrypted
                            && result.second is DRHermes.Message.Plain -> {
                        body.clearChildren()
                        body.content = (result.second as DRHermes.Message.Plain).text

                        Result.Decrypted()
                    }
                    result.first is DRHermes.Result.LocalIdentityChanged -> {
                        throw E2EError.NeedResend()
                    }
                    result.first is DRHermes.Result.NeedInitialization -> {
                        throw E2EError.DecryptionError()
                    }
                    result.first is DRHermes.Result.NoSession -> {
                        throw E2EError.NeedResend()
                    }
                    result.first is DRHermes.Result.DecryptionError -> {
                        throw E2EError.DecryptionError()
                    }
                    else -> {
                        throw E2EError.DecryptionError()
                    }
                }
            } else {
                // An "e" child with no content leaves the body as it is and skips the prekey
                // check.
                Result.Unprocessed()
            }
        }
        if (body.getAttribute(prekeyOfferAttribute) != null) {
            val prekeyOffer = body.getAttribute(prekeyOfferAttribute)
            // The offer is passed as a plain message with empty text, and the returned result is
            // ignored.
            hermes.processIncoming(DRHermes.Message.Plain("", prekeyOffer), sessionId)
            body.attributes.remove(prekeyOfferAttribute)
            return Result.Keyed()
        }
        return Result.Unprocessed()
    }

    fun resetSession(sessionId: String) {
        hermes.resetSession(sessionId)
    }

    /**
     * Resets every session whose contact half matches the contact's id, across all of the user's
     * numbers.
     */
    fun resetAllSessionsWithContact(contact: CocoContact) {
        hermes.doubleRatchet.allSessions()
                .filter {
                    val pair = idsFromSession(it.first)
                    pair?.second == contact.id.toString()
                }
                .map { it.first }
                .forEach {
                    hermes.resetSession(it)
                }
    }

    override fun onSessionSecured(sessionId: String) {
        insertSystemMessage(sessionId, Message.TYPE_SYSTEM_SESSION_SECURED, false)
    }

    override fun onIdentityChanged(
            sessionId: String,
            oldIdentity: DRKeys.IdentityKey,
            newIdentity: DRKeys.IdentityKey
    ) {
        // Unlike the session-secured case, this creates the chat if it is missing, so the identity
        // warning is recorded even when no conversation exists yet.
        insertSystemMessage(sessionId, Message.TYPE_SYSTEM_REMOTE_IDENTITY_CHANGED, true)
    }

    /**
     * A session can exist before its chat does, so a newly added chat whose session already exists
     * gets the secured notice straight away.
     */
    private fun onChatAdded(chat: Chat) {
        val sessionId = sessionId(chat.lNumOwnId, chat.lNumThirdId)
        if (hermes.hasSession(sessionId)) {
            insertSystemMessage(chat, Message.TYPE_SYSTEM_SESSION_SECURED)
        }
    }

    private fun insertSystemMessage(sessionId: String, messageType: Int, createChatIfNeeded: Boolean) {
        try {
            val pair = idsFromSession(sessionId)

            pair?.let {
                // toInt throws on parts that are not numeric. The empty catch swallows that, along
                // with any persistence failure, and no message is inserted.
                val chat = persistenceService.getChat(it.first.toInt(), it.second.toInt(), createChatIfNeeded)
                chat?.let { insertSystemMessage(it, messageType) }
            }
        } catch (e: Exception) {}
    }

    private fun insertSystemMessage(chat: Chat, messageType: Int) {
        val systemMessage = Message.systemMessage(chat.id, messageType, "")
        persistenceService.updateNumberAndChat(systemMessage)
        persistenceService.insertMessage(systemMessage)
    }

    /**
     * Keyed means only a prekey offer was attached or consumed. Unprocessed means the body was
     * left as it was.
     */
    sealed class Result {
        class Encrypted : Result()
        class Decrypted : Result()
        class Keyed : Result()
        class Unprocessed : Result()
    }

    /**
     * Both subclasses are built with no message text.
     */
    open class E2EError(message: String? = null) : java.lang.Exception(message) {
        class DecryptionError : E2EError()
        class NeedResend : E2EError()
    }
}
