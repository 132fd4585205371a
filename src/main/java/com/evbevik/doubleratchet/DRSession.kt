/*
 * Holds one double-ratchet session with a remote identity as a map of session states keyed by
 * session tag, one of which is current. A session starts in one of two ways. The initiating side
 * builds it from a prekey bundle, which leaves a pending prekey for outgoing envelopes to carry.
 * The receiving side builds it from a keyed message checked against a prekey store. encrypt always
 * uses the current state, while decrypt uses the state named by the incoming message's tag or
 * builds a fresh one from a keyed message; every success clears the pending prekey and makes that
 * tag current through insertSessionState. The whole session, states included, round-trips through
 * a CBOR array in layout version 2, and version 1 data can still be read and written.
 */
package com.evbevik.doubleratchet

import co.nstant.`in`.cbor.CborBuilder
import co.nstant.`in`.cbor.CborDecoder
import co.nstant.`in`.cbor.CborEncoder
import co.nstant.`in`.cbor.CborException
import co.nstant.`in`.cbor.model.Array
import co.nstant.`in`.cbor.model.ByteString
import co.nstant.`in`.cbor.model.DataItem
import co.nstant.`in`.cbor.model.UnsignedInteger

import com.evbevik.utils.AppUtils
import com.evbevik.utils.sha256

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * sessionStates maps each tag to its state plus the insertion index it was given. counter is the
 * index the next new tag will receive, so the lowest index marks the oldest state. sessionTag
 * names the state encrypt uses.
 */
class DRSession (
    val version: Byte,
    val birthmark: ByteArray,
    var sessionTag: SessionTag,
    var counter: Int,
    val localIdentity: DRKeys.Identity,
    val remoteIdentity: DRKeys.IdentityKey,

    var sessionStates: MutableMap<SessionTag, DRSessionState.Indexed<DRSessionState>>
) {

    /**
     * Prekey id and base public key that encrypt hands to the current state while set. Only the
     * constructors set it, and both decrypt paths reset it to null after a message decrypts.
     */
    var pendingPreKey: Pair<Int, DRKeys.PublicKey>? = null

    /**
     * Builds a session with the current VERSION and no pending prekey.
     */
    constructor(
        birthmark: ByteArray,
        sessionTag: SessionTag,
        counter: Int,
        localIdentity: DRKeys.Identity,
        remoteIdentity: DRKeys.IdentityKey,
        sessionStates: MutableMap<SessionTag, DRSessionState.Indexed<DRSessionState>>
    ) : this(VERSION, birthmark, sessionTag, counter, localIdentity, remoteIdentity, sessionStates)

    /**
     * Same as above but with a pending prekey, as fromPreKeyBundle needs on the initiating side.
     */
    constructor(
        birthmark: ByteArray,
        sessionTag: SessionTag,
        counter: Int,
        localIdentity: DRKeys.Identity,
        remoteIdentity: DRKeys.IdentityKey,
        pendingPreKey: Pair<Int, DRKeys.PublicKey>,
        sessionStates: MutableMap<SessionTag, DRSessionState.Indexed<DRSessionState>>
    ) : this(VERSION, birthmark, sessionTag, counter, localIdentity, remoteIdentity, sessionStates) {
        this.pendingPreKey = pendingPreKey
    }

    /**
     * Lets the decoder pass an explicit version together with a pending prekey; fromCborWrapper
     * always passes VERSION here.
     */
    constructor(
        version: Byte = VERSION,
        birthmark: ByteArray,
        sessionTag: SessionTag,
        counter: Int,
        localIdentity: DRKeys.Identity,
        remoteIdentity: DRKeys.IdentityKey,
        pendingPreKey: Pair<Int, DRKeys.PublicKey>,
        sessionStates: MutableMap<SessionTag, DRSessionState.Indexed<DRSessionState>>
    ) : this(version, birthmark, sessionTag, counter, localIdentity, remoteIdentity, sessionStates) {
        this.pendingPreKey = pendingPreKey
    }

    companion object {
        const val MAX_RECEIVE_CHAINS = 5
        /**
         * Once the map holds this many entries, insertSessionState drops the oldest state that is
         * not current.
         */
        const val MAX_SESSION_STATES = 100
        /**
         * Layout version written by cborWrapper; fromCborWrapper accepts this value and 1.
         */
        const val VERSION: Byte = 2

        fun newSessionTag(): SessionTag {
            // Each tag is 16 random bytes from ExternalCrypto.
            return SessionTag(ExternalCrypto.randomBytes(16))
        }

        fun birthmark (key: DRKeys.PublicKey): ByteArray {
            // The birthmark is the SHA-256 of the key's pubCurve bytes. Both ends hash the same
            // prekey: the bundle's prekey on the initiating side, the stored prekey's public half
            // on the receiving side.
            return key.pubCurve.sha256()
        }

        fun fromPreKeyBundle(preKeyBundle: DRKeys.PreKeyBundle, alice: DRKeys.IdentityKeyPair): DRSession {
            // A fresh base key pair per session; its public half is kept as the pending prekey
            // next to the bundle's prekey id.
            val baseKey = DRKeys.KeyPair.new()
            val state = DRSessionState.fromAlice(
                DRSession.AliceParams(alice, baseKey, preKeyBundle)
            )
            val tag = newSessionTag()
            val session = DRSession(
                birthmark = birthmark(preKeyBundle.publicKey),
                sessionTag = tag,
                counter = 0,
                localIdentity = DRKeys.Identity.Pair(alice),
                remoteIdentity = preKeyBundle.identityKey,
                pendingPreKey = Pair(preKeyBundle.preKeyId, baseKey.publicKey),
                sessionStates = mutableMapOf()
            )

            // As the first entry, this state gets index 0, counter moves to 1, and the new tag
            // becomes current.
            session.insertSessionState(tag, state)

            return session

        }

        fun fromPreKeyStore(preKeyStore: DRPreKeyStore,
                            ours: DRKeys.IdentityKeyPair,
                            envelope: DRMessages.Envelope
        ): Pair<DRSession, ByteArray> {
            // Only a keyed envelope carries the prekey message needed to build responder state, so
            // a plain message cannot start a session here.
            val message = when(envelope.message) {
                is DRMessages.Message.Plain -> {
                    throw DRError.InvalidMessage()
                }

                is DRMessages.Message.Keyed -> {
                    envelope.message.preKeyMessage
                }
            }

            //validate that there is still a prekey
            val preKey = preKeyStore.prekey(message.preKeyId)

            if (preKey == null) {
                throw DRError.PreKeyNotFound(message.preKeyId)
            }

            // The receiver adopts the sender's tag, so both sides key this state under the same
            // tag.
            val sessionTag = message.message.sessionTag

            // Receiving sessions start with no pending prekey.
            val session = DRSession(
                birthmark = birthmark(preKey.keyPair.publicKey),
                sessionTag = sessionTag,
                counter = 0,
                localIdentity = DRKeys.Identity.Pair(ours),
                remoteIdentity = message.identityKey.clone(),
                sessionStates = mutableMapOf()
            )

            // newState looks the prekey up again; null here means the store no longer returns it.
            val state = session.newState(preKeyStore, message)

            if (state == null) {
                throw DRError.PreKeyNotFound(message.preKeyId)
            }

            // Decryption runs before insertSessionState and before the prekey removal. A message
            // that fails to decrypt therefore throws with the store untouched and no session
            // returned.
            val plain = state.decrypt(envelope, message.message)

            session.insertSessionState(message.message.sessionTag, state)

            // A prekey with id Int.MAX_VALUE is never removed, so it can start more than one
            // session. Every other prekey is consumed once a session is built from it.
            if (message.preKeyId != Int.MAX_VALUE)
                preKeyStore.remove(message.preKeyId)

            return Pair(session, plain)
        }

        fun decode(localIdentity: DRKeys.IdentityKeyPair, bytes: ByteArray): DRSession {
            val bais = ByteArrayInputStream(bytes)
            // Only the first CBOR item in the bytes is read; anything after it is ignored.
            return decode(localIdentity, CborDecoder(bais).decode().first())
        }

        fun decode(localIdentity: DRKeys.IdentityKeyPair, wrapper: DataItem): DRSession {
            val session = DRSession.fromCborWrapper(wrapper)
            // The stored local identity must equal the caller's key pair, otherwise
            // LocalIdentityChanged is thrown.
            if (DRKeys.Identity.Pair(localIdentity) != session.localIdentity) {
                throw DRError.LocalIdentityChanged()
            }

            return session
        }

        private fun decode(encodedBytes: ByteArray): DRSession {
            val bais = ByteArrayInputStream(encodedBytes)
            // Same decoding as above but without the local identity check.
            return fromCborWrapper(CborDecoder(bais).decode().first())
        }

        private fun fromCborWrapper(wrapper: DataItem): DRSession {
            // The lambda is invoked at once and returns a nine-field tuple. This keeps every cast
            // and index access on the array inside one try, so any failure, including an unknown
            // version, surfaces as DRError.Decoding.
            val (version, birthmark, tag, counter, localWrapper, remoteWrapper, preKeyId, preKeyWrapper, states) = {
                try {
                    val dataItems = (wrapper as Array).dataItems
                    //0 when a pending prekey follows the identities
                    val pending = (dataItems[0] as UnsignedInteger).value.toByte()
                    // Version 2 layout: pending flag, version, birthmark, tag, counter, local
                    // identity, remote identity, then the prekey id and prekey only when the flag
                    // is 0, then the states array. Version 1 lacks the birthmark, so every later
                    // index is one lower.
                    val version = (dataItems[1] as UnsignedInteger).value.toByte()
                    when (version.toInt()) {
                        1 -> {
                            //version 1 carries no birthmark
                            val tagBytes = (dataItems[2] as ByteString).bytes
                            val counterValue = (dataItems[3] as UnsignedInteger).value.toInt()
                            val localWrapper = dataItems[4]
                            val remoteWrapper = dataItems[5]
                            // A nonzero flag means no prekey, so states sit at index 6. Flag 0
                            // puts the prekey id at 6, the prekey at 7 and the states at 8.
                            val (preKeyId, preKeyWrapper, states) = if (pending.toInt() != 0) {
                                val s = dataItems[6] as Array
                                // Each states entry is itself an array of tag bytes, insertion
                                // index and encoded state, in that order.
                                Triple(null, null, s.dataItems.map { item ->
                                    val entry = item as Array
                                    val entryTag = (entry.dataItems[0] as ByteString).bytes
                                    val index = (entry.dataItems[1] as UnsignedInteger).value.toInt()
                                    val stateWrapper = entry.dataItems[2]
                                    Triple(SessionTag(entryTag), index, stateWrapper)
                                })
                            } else {
                                val id = (dataItems[6] as UnsignedInteger).value.toInt()
                                val keyWrapper = dataItems[7]
                                val s = dataItems[8] as Array
                                Triple(id, keyWrapper, s.dataItems.map { item ->
                                    val entry = item as Array
                                    val entryTag = (entry.dataItems[0] as ByteString).bytes
                                    val index = (entry.dataItems[1] as UnsignedInteger).value.toInt()
                                    val stateWrapper = entry.dataItems[2]
                                    Triple(SessionTag(entryTag), index, stateWrapper)
                                })
                            }
                            // The birthmark field is filled with the bytes of the string none.
                            AppUtils.Ninetet(version, "none".toByteArray(), SessionTag(tagBytes), counterValue,
                                localWrapper, remoteWrapper, preKeyId, preKeyWrapper, states)
                        }
                        2 -> {
                            val birthmarkBytes = (dataItems[2] as ByteString).bytes
                            val tagBytes = (dataItems[3] as ByteString).bytes
                            val counterValue = (dataItems[4] as UnsignedInteger).value.toInt()
                            val localWrapper = dataItems[5]
                            val remoteWrapper = dataItems[6]
                            // Same branching as version 1 with every index one higher, for example
                            // states at 7 without a prekey and at 9 with one.
                            val (preKeyId, preKeyWrapper, states) = if (pending.toInt() != 0) {
                                val s = dataItems[7] as Array
                                Triple(null, null, s.dataItems.map { item ->
                                    val entry = item as Array
                                    val entryTag = (entry.dataItems[0] as ByteString).bytes
                                    val index = (entry.dataItems[1] as UnsignedInteger).value.toInt()
                                    val stateWrapper = entry.dataItems[2]
                                    Triple(SessionTag(entryTag), index, stateWrapper)
                                })
                            } else {
                                val id = (dataItems[7] as UnsignedInteger).value.toInt()
                                val keyWrapper = dataItems[8]
                                val s = dataItems[9] as Array
                                Triple(id, keyWrapper, s.dataItems.map { item ->
                                    val entry = item as Array
                                    val entryTag = (entry.dataItems[0] as ByteString).bytes
                                    val index = (entry.dataItems[1] as UnsignedInteger).value.toInt()
                                    val stateWrapper = entry.dataItems[2]
                                    Triple(SessionTag(entryTag), index, stateWrapper)
                                })
                            }
                            AppUtils.Ninetet(version, birthmarkBytes, SessionTag(tagBytes), counterValue,
                                localWrapper, remoteWrapper, preKeyId, preKeyWrapper, states)
                        }
                        else -> throw DRError.Decoding()
                    }
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }
            }()

            // Identity decoding runs outside the try, so its failures propagate as those decoders
            // raise them rather than as DRError.Decoding.
            val identity = DRKeys.Identity.fromCborWrapper(localWrapper)
            val remote = DRKeys.IdentityKey.fromCborWrapper(remoteWrapper)

            // Rebuilding the map keeps each stored insertion index, so eviction order survives a
            // round trip. If a tag appears twice, the later entry wins.
            val sessionStates = {
                val map = mutableMapOf<SessionTag, DRSessionState.Indexed<DRSessionState>>()
                for (entry in states) {
                    val state = DRSessionState.fromCborWrapper(entry.third)
                    map[entry.first] = DRSessionState.Indexed(entry.second, state)
                }
                map
            }()

            //decoded sessions are always held as the current version
            return if (preKeyId != null && preKeyWrapper != null) {
                // A pending prekey is restored only when both its id and key were read, which
                // happens only when the flag was 0.
                DRSession(VERSION, birthmark, tag, counter, identity, remote,
                    Pair(preKeyId, DRKeys.PublicKey.fromCborWrapper(preKeyWrapper)), sessionStates)
            } else {
                DRSession(VERSION, birthmark, tag, counter, identity, remote, sessionStates)
            }
        }
    }

    /**
     * Inputs for the initiating side: its identity pair, the fresh base key pair and the remote
     * bundle.
     */
    data class AliceParams(
        val aliceIdentity: DRKeys.IdentityKeyPair,
        val aliceBase: DRKeys.KeyPair,
        val bob: DRKeys.PreKeyBundle)

    /**
     * Inputs for the responding side, which newState gathers from the local identity pair, the
     * stored prekey and the prekey message.
     */
    data class BobParams(
        val bobIdentity: DRKeys.IdentityKeyPair,
        val bobPrekey: DRKeys.KeyPair,
        val aliceIdentity: DRKeys.IdentityKey,
        val aliceBase: DRKeys.PublicKey
    )

    /**
     * next returns a new instance instead of mutating this one. Equality and hash depend only on
     * count.
     */
    class Counter(var count: Int) {
        companion object {
            fun zero(): Counter {
                return Counter(0)
            }

            @Throws(CborException::class)
            fun decode(encodedBytes: ByteArray): Counter {
                val bais = ByteArrayInputStream(encodedBytes)
                val wrapper = CborDecoder(bais).decode().first()
                return Counter.fromCborWrapper(wrapper)
            }

            fun fromCborWrapper(wrapper: DataItem): Counter {
                try {
                    // A negative number decodes as a different CBOR item type, so the cast fails
                    // and becomes DRError.Decoding.
                    val v = (wrapper as UnsignedInteger).value.toInt()
                    return Counter(v)
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }
            }
        }

        fun value(): Int {
            return count
        }

        override fun equals(other: Any?): Boolean {
            return when(other) {
                is Counter -> (other.value() == this.value())
                else -> false
            }
        }

        override fun hashCode(): Int {
            return value()
        }

        fun next(): Counter {
            // Returns a new Counter and leaves this one unchanged.
            return Counter(count + 1)
        }

        fun asNonce(): ByteArray {
            // Eight bytes: count big-endian in the first four, with the last four left zero. For
            // count 258 the nonce is 00 00 01 02 00 00 00 00.
            val out = ByteArray(8)
            out[0] = count.shr(24).toByte()
            out[1] = count.shr(16).toByte()
            out[2] = count.shr(8).toByte()
            out[3] = count.toByte()
            return out
        }

        @Throws(CborException::class)
        fun encode(): ByteArray {
            val baos = ByteArrayOutputStream()
            CborEncoder(baos).encode(cborWrapper())
            return baos.toByteArray()
        }

        fun cborWrapper(): DataItem {
            // A counter encodes as a bare CBOR integer, not wrapped in an array.
            val dataItems = CborBuilder()
                .add(count.toLong())
                .build()

            return dataItems.first()!!
        }
    }

    fun encode(): ByteArray {
        val baos = ByteArrayOutputStream()
        CborEncoder(baos).encode(cborWrapper())
        return baos.toByteArray()
    }

    fun cborWrapper(): DataItem {
        val localIdentityWrapper = localIdentity.cborWrapper()
        val remoteIdentityWrapper = remoteIdentity.cborWrapper()
        val sessionStatesWrapper = sessionStates.map {state -> Triple(state.key, state.value.index, state.value.value)}

        // Flag 0 when a pending prekey is stored and 1 otherwise, as fromCborWrapper expects at
        // index 0.
        val builder = CborBuilder()
            .addArray()
            //session is pending or not
            .add(
                if (pendingPreKey != null) {
                    //send pending prekey as state
                    0L
                }
                else {
                    //send no active
                    1L
                }
            )
            //6 entries
            .add(version.toLong())
            .add(birthmark)
            .add(sessionTag.bytes)
            .add(counter.toLong())
            .add(localIdentityWrapper)
            .add(remoteIdentityWrapper)

        // The prekey id and key are written only while pending, which moves the states array from
        // index 7 to index 9 in this layout.
        val serialBuilder = if (pendingPreKey != null) {
            val (preKeyId, publicKey) = pendingPreKey!!
            builder
                .add(preKeyId.toLong())
                .add(publicKey.cborWrapper())
        }
        else {
            builder
        }.addArray()

        // Each state becomes an inner array of tag bytes, insertion index and encoded state, in
        // map iteration order. The first end closes the states array and the second closes the
        // outer array.
        val fullBuilder = sessionStatesWrapper.fold(serialBuilder) {accumulator, next ->
            val (tag, counter, wrapper) = next
            accumulator
                .addArray()
                .add(tag.bytes)
                .add(counter.toLong())
                .add(wrapper.cborWrapper()).end()
        }.end()
            .end()
        val dataItems = fullBuilder.build()

        return dataItems.first()!!
    }

    @Throws(CborException::class)
    fun encodeAsVersion1(): ByteArray {
        val baos = ByteArrayOutputStream()
        CborEncoder(baos).encode(cborWrapperAsVersion1())
        return baos.toByteArray()
    }

    private fun cborWrapperAsVersion1(): DataItem {
        val localIdentityWrapper = localIdentity.cborWrapper()
        val remoteIdentityWrapper = remoteIdentity.cborWrapper()
        val sessionStatesWrapper = sessionStates.map {state -> Triple(state.key, state.value.index, state.value.value)}

        val builder = CborBuilder()
            .addArray()
            //session is pending or not
            .add(
                if (pendingPreKey != null) {
                    //send pending prekey as state
                    0L
                }
                else {
                    //send no active
                    1L
                }
            )
            .add(1)
            .add(sessionTag.bytes)
            .add(counter.toLong())
            .add(localIdentityWrapper)
            .add(remoteIdentityWrapper)

        val serialBuilder = if (pendingPreKey != null) {
            val (preKeyId, publicKey) = pendingPreKey!!
            builder
                .add(preKeyId.toLong())
                .add(publicKey.cborWrapper())
        }
        else {
            builder
        }.addArray()

        val fullBuilder = sessionStatesWrapper.fold(serialBuilder) {accumulator, next ->
            val (tag, counter, wrapper) = next
            accumulator
                .addArray()
                .add(tag.bytes)
                .add(counter.toLong())
                .add(wrapper.cborWrapper()).end()
        }.end()
            .end()
        val dataItems = fullBuilder.build()

        return dataItems.first()!!
    }

    @Throws(DRError::class)
    private fun newState(store: DRPreKeyStore, message: DRMessages.PreKeyMessage): DRSessionState? {
        // Only a session whose local identity holds the full key pair can build responder state,
        // so a key-only identity raises a logic error.
        return when(localIdentity) {
            is DRKeys.Identity.Key -> throw DRError.Logic("")
            is DRKeys.Identity.Pair -> {
                // Returns null rather than throwing when the store lacks the prekey, leaving the
                // choice of error to each caller.
                val maybePreKey = store.prekey(message.preKeyId)

                if (maybePreKey != null) {
                    DRSessionState.fromBob(
                        BobParams(
                            bobIdentity = localIdentity.pair,
                            bobPrekey = maybePreKey.keyPair,
                            aliceIdentity = message.identityKey,
                            aliceBase = message.baseKey
                        )
                    )
                } else {
                    null
                }
            }
        }
    }

    private fun insertSessionState(tag: SessionTag, state: DRSessionState) {
        // An existing tag keeps its original index, so replacing its state does not make it look
        // newer to eviction.
        val existing = sessionStates[tag]
        if (existing != null) {
            sessionStates[tag] = DRSessionState.Indexed(existing.index, state)
        }
        else {
            // When the index would overflow, every stored state is discarded and numbering
            // restarts at 0 before this state is added.
            if (counter == Int.MAX_VALUE) {
                sessionStates = mutableMapOf()
                counter = 0
            }

            sessionStates[tag] = DRSessionState.Indexed(counter, state)
            counter += 1
        }

       // The tag just inserted always becomes current, so a successful decrypt switches encrypt
       // over to that state.
       if (sessionTag != tag)
           sessionTag = tag

        //delete an old session if too many are accumulating
        if (sessionStates.size >= MAX_SESSION_STATES) {
            // At most one entry is dropped per call: the lowest index among the tags other than
            // the current one. With 100 states indexed 0 to 99 and the current one at 99, index 0
            // is removed, leaving 99 entries.
            val filteredMap = sessionStates.filterNot { (key, value) ->
                key == sessionTag
            }

            val oldestValue = filteredMap.minByOrNull { (_, value) ->
                value.index
            }?.toPair()

            if (oldestValue != null) {
                sessionStates = sessionStates.filterNot { entry ->
                    entry.key == oldestValue.first
                }.toMutableMap()
            }
        }
    }

    @Throws(DRError::class, CborException::class)
    fun encrypt(plain: ByteArray): DRMessages.Envelope {
        // Encrypting needs the local pair's public key, so a key-only identity is rejected.
        if (localIdentity !is DRKeys.Identity.Pair) {
            throw DRError.Logic("")
        }
        // Needs a state stored under the current tag; sessions from fromPreKeyBundle and
        // fromPreKeyStore have one.
        val state = sessionStates[sessionTag]!!.value

        return state.encrypt(localIdentity.pair.publicKey, pendingPreKey, sessionTag, plain)
    }

    @Throws(DRError::class)
    fun decrypt(store: DRPreKeyStore, envelope: DRMessages.Envelope): ByteArray {
        // Plain messages go straight to the state named by their tag. Keyed messages try that
        // first as well.
        return when(val msg = envelope.message) {
            is DRMessages.Message.Plain -> {
                decrypt(msg.cipherMessage, envelope)
            }
            is DRMessages.Message.Keyed -> {

                // A keyed message must carry the same identity key the session was built with.
                if (msg.preKeyMessage.identityKey != remoteIdentity)
                    throw DRError.RemoteIdentityChanged()

                // Any DRError from the stored-state attempt, an unknown tag included, leads to the
                // fresh-state path. If no prekey is found, the caller sees that first error.
                try {
                    decrypt(msg.preKeyMessage.message, envelope)
                } catch (err: DRError) {
                    //no known session decrypts it, so build a new one from the prekey message
                    val newStateRegardlessToTryLocal = newState(store, msg.preKeyMessage)

                    if (newStateRegardlessToTryLocal == null) {
                        throw err
                    } else {

                        // Decryption comes before the prekey removal and the map insertion, so a
                        // failure here leaves the store and the map as they were.
                        val plain = newStateRegardlessToTryLocal.decrypt(envelope, msg.preKeyMessage.message)

                        // As in fromPreKeyStore, a prekey with id Int.MAX_VALUE stays in the
                        // store.
                        if (msg.preKeyMessage.preKeyId != Int.MAX_VALUE) {
                            store.remove(msg.preKeyMessage.preKeyId)
                        }

                        insertSessionState(msg.preKeyMessage.message.sessionTag, newStateRegardlessToTryLocal)
                        pendingPreKey = null

                        plain
                    }
                }
            }
        }
    }

    @Throws(DRError::class)
    private fun decrypt(cipherMessage: DRMessages.CipherMessage, envelope: DRMessages.Envelope): ByteArray {
        // The lookup uses the message's own tag, not the current one, so messages for older stored
        // states still decrypt.
        val state = sessionStates[cipherMessage.sessionTag]?.value
            ?: throw DRError.InvalidMessage()
        val res = state.decrypt(envelope, cipherMessage)
        // Once any message has decrypted, encrypt stops passing a prekey to the state.
        pendingPreKey = null
        // Re-inserting keeps the state's index and makes its tag current.
        insertSessionState(cipherMessage.sessionTag, state)
        return res
    }

}
