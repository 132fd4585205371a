package com.evbevik.doubleratchet

import co.nstant.`in`.cbor.CborBuilder
import co.nstant.`in`.cbor.CborDecoder
import co.nstant.`in`.cbor.CborEncoder
import co.nstant.`in`.cbor.model.Array as CborArray
import co.nstant.`in`.cbor.model.DataItem
import com.evbevik.utils.AppUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class DRSessionState (
    var receiveChains: ArrayList<DRChains.ReceiveChain>,
    var sendChain: DRChains.SendChain,
    var rootKey: DRChains.RootKey,
    var prevCounter: DRSession.Counter
) {
    companion object {
        const val MAX_COUNTER_GAP = 1000

        fun fromAlice(alice: DRSession.AliceParams): DRSessionState {
            // Three DH results are concatenated in a fixed order; fromBob must concatenate the
            // matching shared secrets in the same order or the two sides derive different root and
            // chain keys.
            val masterKey =  byteArrayOf() +
                alice.aliceIdentity.secretKey.sharedSecret(alice.bob.publicKey)!! +
                alice.aliceBase.secretKey.sharedSecret(alice.bob.identityKey.publicKey)!! +
                alice.aliceBase.secretKey.sharedSecret(alice.bob.publicKey)!!

            val derivedSecret = DerivedSecret.kdf(masterKey, info = Info.handshake)

            // Initialise a root and receiving chain components using
            // components from HKDF
            val rootKey = DRChains.RootKey(derivedSecret.cipherKey)
            val receivingChainKey = DRChains.ChainKey(
                derivedSecret.macKey, DRSession.Counter.zero()
            )
            // Alice starts with a receiving chain keyed to Bob's public key, and her first sending
            // chain comes from an immediate DH step against that same key.
            val receiveChains: ArrayList<DRChains.ReceiveChain> = arrayListOf()
            receiveChains.add(0, DRChains.ReceiveChain(
                receivingChainKey, alice.bob.publicKey.clone())
            )

            // Initialise a sending chain component on initial DH ratchet
            // step and generate a sending chain key
            val sendingRatchetKey = DRKeys.KeyPair.new()
            val (sendingRootKey, sendingChainKey) = rootKey.dhRatchet(
                sendingRatchetKey, alice.bob.publicKey
            )

            val sendChain = DRChains.SendChain(sendingChainKey, sendingRatchetKey)

            return DRSessionState(receiveChains, sendChain, sendingRootKey, DRSession.Counter.zero())
        }

        fun fromBob(bob: DRSession.BobParams): DRSessionState {
            val masterKey = byteArrayOf() +
                bob.bobPrekey.secretKey.sharedSecret(bob.aliceIdentity.publicKey)!! +
                bob.bobIdentity.secretKey.sharedSecret(bob.aliceBase)!! +
                bob.bobPrekey.secretKey.sharedSecret(bob.aliceBase)!!

            val derivedSecret = DerivedSecret.kdf(masterKey, info = Info.handshake)

            // Initialise a root and sending chain components from HKDF result
            // components
            val rootKey = DRChains.RootKey(derivedSecret.cipherKey)
            val sendingChainKey = DRChains.ChainKey(
                derivedSecret.macKey, DRSession.Counter.zero()
            )
            // Bob's prekey pair serves as his first sending ratchet key; his receiving chains are
            // empty until the first incoming message triggers a ratchet step.
            val sendingChain = DRChains.SendChain(sendingChainKey, bob.bobPrekey)
            val receiveChains: ArrayList<DRChains.ReceiveChain> = arrayListOf()

            return DRSessionState(
                receiveChains, sendingChain, rootKey, DRSession.Counter.zero()
            )
        }

        fun decode(encodedBytes: ByteArray): DRSessionState {
            val bais = ByteArrayInputStream(encodedBytes)
            val cborDataItems = CborDecoder(bais).decode()
            val cborWrapper = cborDataItems.first()
            return fromCborWrapper(cborWrapper)
        }

        fun fromCborWrapper(wrapper: DataItem): DRSessionState {
            // Any shape mismatch in the outer four-element array, including a missing item or a
            // non-array first item, is reported as DRError.Decoding.
            var (receiveChains, sendChain, rootKey, prevCounter) =
                try {
                    val dataArray = wrapper as CborArray
                    val dataItems = dataArray.getDataItems()
                    AppUtils.Quartet(
                        dataItems[0] as CborArray,
                        dataItems[1],
                        dataItems[2],
                        dataItems[3]
                    )
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }

            val dataItems = receiveChains.getDataItems()
            val decodedReceiveChains = dataItems.map {
                DRChains.ReceiveChain.fromCborWrapper(it)
            }

            return DRSessionState(
                ArrayList(decodedReceiveChains),
                DRChains.SendChain.fromCborWrapper(sendChain),
                DRChains.RootKey.fromCborWrapper(rootKey),
                DRSession.Counter.fromCborWrapper(prevCounter)
            )
        }
    }

    class Indexed<T> (val index: Int, val value: T)

    fun encode(): ByteArray {
        val baos = ByteArrayOutputStream()
        val wrapper = cborWrapper()
        val encoder = CborEncoder(baos)
        encoder.encode(wrapper)
        return baos.toByteArray()
    }

    fun cborWrapper(): DataItem {
        val receiveChainsWrappers: List<DataItem> = receiveChains.map {
            it.cborWrapper()
        }
        val sendChainWrapper: DataItem = sendChain.cborWrapper()
        val rootKeyWrapper: DataItem = rootKey.cborWrapper()
        val prevCounterWrapper: DataItem = prevCounter.cborWrapper()
        // Layout is [[receive chains...], sendChain, rootKey, prevCounter], matching the order
        // fromCborWrapper reads.
        return CborBuilder().addArray().addArray().run {
            receiveChainsWrappers.forEach {
                add(it)
            }
            end()
        }.add(sendChainWrapper).add(rootKeyWrapper).add(prevCounterWrapper).end().build().first()
    }

    private fun ratchet(ratchetKey: DRKeys.PublicKey) {
        // Generate a new sending ratchet for a new sending chain from
        // the current root chain and the new peer ratchet key
        val newRatchet = DRKeys.KeyPair.new()
        // Two DH steps run in order: the old sending ratchet key with the peer's new key yields
        // the receiving chain, then a fresh key pair with the same peer key yields the next
        // sending chain. Swapping them would break agreement with the peer's derivation.
        val (rootKey, recvCk) = this.rootKey.dhRatchet(this.sendChain.ratchetKey, ratchetKey)
        val (newRootKey, sendCk) = rootKey.dhRatchet(newRatchet, ratchetKey)

        // Reset current root chain, previous chain counter, and sending chain
        // with the current chain components
        val recvChain = DRChains.ReceiveChain(recvCk, ratchetKey)
        val sendChain = DRChains.SendChain(sendCk, newRatchet)
        this.rootKey = newRootKey
        // The index of the sending chain being replaced is recorded before the chain is swapped,
        // so the peer learns how many messages were sent on the old chain.
        this.prevCounter = this.sendChain.chainKey.index
        this.sendChain = sendChain

        // Store the new receiving component at the beginning of the receiving
        // chain list, updating list to keep to 5 max historic chains
        this.receiveChains.add(0, recvChain)
        // Keeps at most five receiving chains, newest first; with five present, a new ratchet step
        // drops the oldest, and messages still in flight on it can no longer be matched.
        if (this.receiveChains.size > DRSession.MAX_RECEIVE_CHAINS) {
            this.receiveChains.removeAt(this.receiveChains.size - 1)
        }
    }

    // Encrypt the provided plaintext with the current sending chain message
    // keys, advancing the sending chain key and returning the envelope
    fun encrypt(
        identity: DRKeys.IdentityKey,
        pending: Pair<Int, DRKeys.PublicKey>?,
        tag: SessionTag,
        plain: ByteArray
    ): DRMessages.Envelope {
        // Message keys are derived from the current chain key before it is advanced, so the
        // message carries index idx and the next message uses idx + 1.
        val messageKeys = this.sendChain.chainKey.messageKeys()
        val idx = this.sendChain.chainKey.index
        val prevCtr = this.prevCounter

        val ratchetKey = this.sendChain.ratchetKey.publicKey

        val cipherText = messageKeys.encrypt(plain)!!

        val cipherMessage = DRMessages.CipherMessage(
            tag, idx, prevCtr, ratchetKey, cipherText
        )

        // When a pending prekey pair is given, the cipher message is wrapped with the local key
        // id, peer prekey and identity so the peer can set up the session; otherwise it goes out
        // plain.
        val message: DRMessages.Message = pending?.let { (localKeyId, peerPrekey) ->
            val preKeyMessage = DRMessages.PreKeyMessage(
                localKeyId, peerPrekey, identity, cipherMessage
            )
            DRMessages.Message.Keyed(preKeyMessage)
        } ?: run {
            DRMessages.Message.Plain(cipherMessage)
        }

        val envelope = DRMessages.Envelope(messageKeys.macKey, message)

        val nextChainKey = this.sendChain.chainKey.next()

        this.sendChain.chainKey = nextChainKey

        return envelope
    }

    //   The receiving chain is looked up by the message's ratchet key; if
    //   none matches, a DH ratchet step is performed with the peer's new
    //   key and the freshly created receiving chain is used; that step is
    //   rolled back if the message cannot be authenticated
    //
    //   A counter below the chain index is decrypted with cached skipped
    //   message keys; a counter above it caches the skipped message keys
    //   and advances the chain past the message; an equal counter uses the
    //   chain's current message keys and advances the chain
    fun decrypt(env: DRMessages.Envelope, message: DRMessages.CipherMessage): ByteArray {
        val knownChain = this.receiveChains.firstOrNull {
            it.ratchetKey == message.ratchetKey
        }
        // The list is copied so the rollback below restores the pre-ratchet order and contents,
        // since ratchet() inserts into and may trim the live list.
        val savedReceiveChains = ArrayList(this.receiveChains)
        val savedSendChain = this.sendChain
        val savedRootKey = this.rootKey
        val savedPrevCounter = this.prevCounter

        val recvChain = knownChain ?: run {
            this.ratchet(message.ratchetKey.clone())
            this.receiveChains.first()
        }

        try {
            // Three-way split on the message counter against the chain's next index: below means
            // an older message whose keys must come from the skipped-key cache, above means
            // messages were skipped, equal is the in-order case.
            if (message.counter.value() < recvChain.chainKey.index.value()) {
                return recvChain.tryMessageKeys(env, message)
            } else if (message.counter.value() > recvChain.chainKey.index.value()) {
                val (chainKey, messageKeys, cachedKeys) = recvChain.stageMessageKeys(message)

                if (!env.verify(messageKeys.macKey)) {
                    throw DRError.InvalidSignature()
                }

                val plain = messageKeys.decrypt(message.cipherText)
                // The staged chain key is at the message's counter, so it is advanced once more to
                // point past the consumed message; it is stored only after verification so a
                // forged envelope cannot move the chain.
                recvChain.chainKey = chainKey.next()
                // Skipped message keys are cached only once this message has authenticated,
                // keeping forged high counters from filling the cache.
                recvChain.commitMessageKeys(cachedKeys)

                return plain
            } else if (message.counter.value() == recvChain.chainKey.index.value()) {
                val messageKeys = recvChain.chainKey.messageKeys()

                if (!env.verify(messageKeys.macKey)) {
                    throw DRError.InvalidSignature()
                }

                val plain = messageKeys.decrypt(message.cipherText)
                recvChain.chainKey = recvChain.chainKey.next()

                return plain
            } else {
                throw DRError.Logic("counter is neither below, above nor equal to the chain index")
            }
        } catch (e: Exception) {
            // Only a ratchet step started by this call is undone; for a known chain nothing was
            // mutated before the failure, because chain keys are assigned only after the MAC check
            // passes.
            if (knownChain == null) {
                this.receiveChains = savedReceiveChains
                this.sendChain = savedSendChain
                this.rootKey = savedRootKey
                this.prevCounter = savedPrevCounter
            }
            throw e
        }
    }
}
