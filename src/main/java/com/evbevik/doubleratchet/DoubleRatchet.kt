package com.evbevik.doubleratchet

import java.io.File

/**
 * Entry point over one file store: keeps the local identity, a session cache and a single DRQueue
 * that serialises session work through its own lock.
 */
class DoubleRatchet(fileStorePath: File) {
    interface SessionSecuredListener {
        fun onSessionSecured(sessionId: String);
    }

    interface IdentityChangedListener {
        fun onIdentityChanged(sessionId: String, oldIdentity: DRKeys.IdentityKey, newIdentity: DRKeys.IdentityKey);
    }

    /**
     * The prekey store wraps this same file store, so prekeys removed by sessions are also removed
     * from the offers recorded here.
     */
    private val fileStore : DRFileStore = DRFileStore(fileStorePath)
    private val preKeyStore : DRPreKeyStore = Store(fileStore)
    private var localIdentity : DRKeys.IdentityKeyPair? = fileStore.loadIdentity()
    private var sessionCache : MutableMap<String, DRSession> = mutableMapOf()
    /**
     * One queue per instance; queue(sessionId) ignores the id and always returns it, so every
     * session shares one lock.
     */
    private val queue : DRQueue = DRQueue(this);

    var sessionSecuredListener: SessionSecuredListener? = null;

    var remoteIdentityChangedListener: IdentityChangedListener? = null;

    fun delete(){
        // Clears the cache and in-memory identity before the files, so nothing stale is served
        // after deletion.
        sessionCache.clear()
        localIdentity = null
        fileStore.delete()
    }

    /**
     * Delete all data
     * @return true if delete was successful
     */
    fun clear(): Boolean {
        sessionCache.clear()
        localIdentity = null
        return fileStore.clear()
    }

    /**
     * Delete all data and generate new identity
     * @return true if delete was successful
     */
    fun reset(): Boolean {
        // Unlike clear(), the session cache is not emptied here; renewLocalIdentity replaces it
        // only when the store was cleared.
        val clear = fileStore.clear()
        if (clear) {
            renewLocalIdentity()
        }
        return clear
    }

    /**
     * The session id is unused; all callers share one lock.
     */
    fun queue(sessionId: String): DRQueue {
        return queue
    }



    class DRQueue(private val doubleRatchet: DoubleRatchet) {

        fun remoteIdentity(sessionId: String): DRKeys.IdentityKey? {
            // Every queue method locks on the queue, so encrypt, decrypt and session creation for
            // all sessions run one at a time.
            synchronized(this) {
                return doubleRatchet.remoteIdentity(sessionId);
            }
        }

        fun decrypt(envelopeBytes: ByteArray, sessionId: String): ByteArray {
            synchronized(this) {
                return doubleRatchet.decrypt(envelopeBytes, sessionId);
            }
        }

        fun encrypt(plain: ByteArray, sessionId: String): ByteArray {
            synchronized(this) {
                return doubleRatchet.encrypt(plain, sessionId);
            }
        }

        fun preKeyOffer(sessionId: String): DRKeys.PreKeyBundle {
            synchronized(this) {
                return doubleRatchet.preKeyToOffer(sessionId)
            }
        }

        /**
         * Returns the existing session, or creates a new one from the received offer
         * when there is none, the remote identity changed or the remote reset its session.
         */
        fun prepareSession(
            receivedPreKeyOffer: DRKeys.PreKeyBundle,
            sessionId: String
        ): DRSession {
            synchronized(this) {
                return try {
                    var session = doubleRatchet.fetchSession(sessionId)
                    // A different identity key in the offer replaces the session, and listeners
                    // get the old and new key.
                    if (session.remoteIdentity != receivedPreKeyOffer.identityKey) {
                        val oldIdentity = session.remoteIdentity
                        session = create(receivedPreKeyOffer, sessionId).first
                        doubleRatchet.remoteIdentityChangedListener?.onIdentityChanged(
                            sessionId,
                            oldIdentity,
                            receivedPreKeyOffer.identityKey
                        )
                    } else if (!session.birthmark.contentEquals(
                            DRSession.birthmark(
                                receivedPreKeyOffer.publicKey
                            )
                        )) {
                        print("Contact did reset session")
                        session = create(receivedPreKeyOffer, sessionId).first
                    }
                    session
                } catch (_: Exception) {
                    val session = create(receivedPreKeyOffer, sessionId).first
                    doubleRatchet.sessionSecuredListener?.onSessionSecured(sessionId)
                    session
                }
            }
        }

        fun deleteSession(sessionId: String) {
            synchronized(this) {
                doubleRatchet.deleteSession(sessionId)
            }
        }

        private fun create(
            receivedPreKeyOffer: DRKeys.PreKeyBundle,
            sessionId: String
        ): Pair<DRSession, ByteArray> {

            // A session is only built through encryption, so a throwaway one-byte message is
            // encrypted and its ciphertext dropped.
            return doubleRatchet.encrypt(
                "b".toByteArray(),
                receivedPreKeyOffer,
                sessionId
            )
        }

    }


    /**
     * Create local identity
     * @throws [DoubleRatchetError.LocalIdentityExists] if local identity already exists in your system.
     */
    fun generateLocalIdentity(): DRKeys.IdentityKeyPair {
        if (localIdentity != null)
            throw DoubleRatchetError.LocalIdentityExists()

        val pair = DRKeys.IdentityKeyPair.new()
        fileStore.saveIdentity(pair)
        localIdentity = pair
        return pair
    }

    /**
     * overwrite and renew local identity.
     * cached sessions are dropped
     * @return renewed identity
     */
    fun renewLocalIdentity(): DRKeys.IdentityKeyPair {

        val pair = DRKeys.IdentityKeyPair.new()
        fileStore.saveIdentity(pair)
        localIdentity = pair
        // A new map replaces the cache, so sessions tied to the old identity are not reused from
        // memory; stored sessions stay on disk.
        sessionCache = mutableMapOf()

        return pair
    }

    /**
     * fetch local identity
     * @return local identity
     */
    fun fetchLocalIdentity(): DRKeys.IdentityKeyPair? {
        // Reads the file store, not the in-memory field, so it may differ after clear() or
        // delete().
        return fileStore.loadIdentity()
    }

    fun remoteIdentity(sessionId: String): DRKeys.IdentityKey? {
        // Any load failure, including a missing local identity, reports as no remote identity.
        return try {
            fetchSession(sessionId).remoteIdentity
        } catch (e: Exception) {
            null
        }
    }


    /**
     * generates prekeys with ids following the last stored prekey id and stores them
     * @return generated prekeys
     */
    fun generatePreKeys(size: Int): Array<DRKeys.PreKey> {
        // Ids continue after the stored last id; for a last id of 9 and size 3 this writes ids 10
        // to 12 and stores 12.
        val firstId = fileStore.fetchLastPreKeyId() + 1
        val preKeys = DRKeys.generatePreKeys(firstId, size)
        for (preKey in preKeys) {
            fileStore.addPreKey(preKey)
        }
        fileStore.writeLastPreKeyId(((firstId.toLong() + size - 1) % DRKeys.MAX_PREKEY_ID).toInt())
        return preKeys
    }

    /**
     * Decrypt message
     *
     * @param envelopeBytes: message envelope
     * @param sessionId: session identifier
     * @return message clear text
     *
     * @throws DRError.LocalIdentityChanged if local identity changed while there is an existing session. The stored session is deleted.
     * @throws DoubleRatchetError.NoSession if there is no session and the message cannot create one
     * @throws DoubleRatchetError.NoLocalIdentity if local identity has not been created
     */
    fun decrypt(envelopeBytes: ByteArray, sessionId: String): ByteArray {

        // The session is taken out of the cache first, so if decryption throws the cache no longer
        // holds a session whose state may have advanced.
        val (session, result, secure) = try {
            val session = fetchSession(sessionId, true)
            Triple(
                session,
                session.decrypt(
                    preKeyStore,
                    DRMessages.Envelope.decode(envelopeBytes)
                )!!,
                false
            )
        } catch (e : DoubleRatchetError.NoSession) {
            val identity = localIdentity ?: throw DoubleRatchetError.NoLocalIdentity()
            // Only keyed messages can start a session; a plain message with no session is reported
            // as NoSession.
            val envelope = DRMessages.Envelope.decode(envelopeBytes)

            when (envelope.message) {
                is DRMessages.Message.Plain -> throw DoubleRatchetError.NoSession()
                is DRMessages.Message.Keyed -> try {
                    val (newSession, plain) = DRSession.fromPreKeyStore(
                        preKeyStore, identity, DRMessages.Envelope.decode(
                            envelopeBytes
                        )
                    )
                    Triple(newSession, plain, true)
                } catch (e : DRError.InvalidSignature) {
                    throw DoubleRatchetError.NoSession()
                } catch (e : DRError.PreKeyNotFound) {
                    throw DoubleRatchetError.NoSession()
                }
            }

        } catch (e : DRError.LocalIdentityChanged) {
            // The stored session no longer matches the local identity, so it is dropped before the
            // error is rethrown.
            fileStore.deleteSession(sessionId)
            throw DRError.LocalIdentityChanged()
        }

        // Saved to file before the cache, and only after decryption succeeded; secure is true only
        // when this message created the session.
        fileStore.saveSession(sessionId, session)
        sessionCache[sessionId] = session
        if (secure) sessionSecuredListener?.onSessionSecured(sessionId)
        return result
    }

    /**
     * Encrypt message
     * @param plain: message plaintext (cleartext)
     * @param sessionId: session identifier
     * @return envelope-encoded ciphertext
     *
     */
    fun encrypt(plain: ByteArray, sessionId: String): ByteArray {
        // Removed from the cache until the new ratchet state is saved; if encryption fails, the
        // next fetch reloads from file.
        val session = fetchSession(sessionId, true)
        val envelope = session.encrypt(plain)
        fileStore.saveSession(sessionId, session)
        sessionCache[sessionId] = session
        return envelope.encode()
    }

    /**
     * Encrypt message
     * @param plain: message plaintext (cleartext)
     * @param preKeyBundle: remote device bundle
     * @param sessionId: session identifier
     * @return pair of created DRSession and envelope-encoded ciphertext
     * @throws [DoubleRatchetError.NoLocalIdentity] if local identity has not been created
     */
    fun encrypt(
        plain: ByteArray,
        preKeyBundle: DRKeys.PreKeyBundle,
        sessionId: String
    ): Pair<DRSession, ByteArray> {
        val identity = localIdentity ?: throw DoubleRatchetError.NoLocalIdentity()
        // Dropped before building so a failed creation leaves no old session cached.
        sessionCache.remove(sessionId)
        val session = DRSession.fromPreKeyBundle(preKeyBundle, identity)
        val envelope = session.encrypt(plain)
        fileStore.saveSession(sessionId, session)
        sessionCache[sessionId] = session
        return Pair(session, envelope.encode())
    }



    private fun fetchSession(sessionId: String, removeFromCache: Boolean = false): DRSession {
        // removeFromCache lets callers that change the session keep the cache empty until the new
        // state is saved; plain reads cache what they load.
        if (sessionCache.containsKey(sessionId)) {
            val session = sessionCache[sessionId]!!
            if(removeFromCache)
                sessionCache.remove(sessionId)
            return session
        }
        val identity = localIdentity ?: throw DoubleRatchetError.NoLocalIdentity()
        val session = fileStore.loadSession(identity, sessionId)
        if(!removeFromCache)
            sessionCache[sessionId] = session
        return session
    }

    private class Store(internal val fileStore: DRFileStore) : DRPreKeyStore {

        override fun prekey(id: Int): DRKeys.PreKey? {
            return fileStore.loadPreKey(id);
        }

        /**
         * Removing a used prekey also drops any offer naming it, so preKeyToOffer then makes a new
         * one.
         */
        override fun remove(id: Int) {
            fileStore.deletePreKey(id)
            fileStore.deletePreKeyOffer(id)
        }

    }

    /**
     * fetch or generate a prekey offer
     * @param sessionId: identifier which denotes the owner of this offer
     * @return the prekey bundle already offered to this session, or a new one
     */
    fun preKeyToOffer(sessionId: String): DRKeys.PreKeyBundle {
        val identity = localIdentity ?: throw DoubleRatchetError.NoLocalIdentity()

        // An existing offer is reused so repeated requests for one session give the same prekey
        // until it is consumed.
        val preKey = fileStore.fetchPreKeyOffer(sessionId)
        if (preKey != null) {
            return DRKeys.PreKeyBundle(identity.publicKey.clone(), preKey)
        }

        val newPreKey = generatePreKeys(1).first()
        fileStore.addPreKeyOffer(newPreKey, sessionId)
        return DRKeys.PreKeyBundle(identity.publicKey.clone(), newPreKey)
    }

    fun allSessions(): Sequence<Pair<String, Long>> {
        return fileStore.allSessions()
    }

    /**
     * true if a session for [id] can be loaded
     */
    fun hasSession(id: String): Boolean {
        return try {
            // True only if fetching succeeds; the null check never fails, any exception yields
            // false.
            fetchSession(id)!=null
        }catch (_: Exception){
            false
        }
    }

    fun deleteSession(sessionId: String) {
        sessionCache.remove(sessionId)
        fileStore.deleteSession(sessionId)
    }

}
