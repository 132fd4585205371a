package com.evbevik.doubleratchet

import co.nstant.`in`.cbor.CborBuilder
import co.nstant.`in`.cbor.model.Array as CborArray
import co.nstant.`in`.cbor.model.DataItem
import com.evbevik.doubleratchet.DRSession.Counter
import com.evbevik.doubleratchet.DerivedSecret.CipherKey
import com.evbevik.doubleratchet.DerivedSecret.MacKey

/**
 * The chains of a session state: the root chain, stepped by each DH ratchet, and the sending and
 * receiving hash chains, which give one set of message keys per counter.
 */
class DRChains {
    class RootKey(val key: CipherKey) {
        /**
         * Symmetric DH step: both sides get the same result from their own ratchet key pair and
         * the peer's public ratchet key. The current root key is the salt; the cipher half becomes
         * the next root key, the MAC half a new chain key at counter zero.
         */
        fun dhRatchet(ours: DRKeys.KeyPair, theirs: DRKeys.PublicKey): Pair<RootKey, ChainKey> {
            // A null shared secret stops here with a NullPointerException, not a DRError.
            val secret = DerivedSecret.kdf(ours.secretKey.sharedSecret(theirs)!!, key.key, Info.dhRatchet)
            return Pair(RootKey(secret.cipherKey), ChainKey(secret.macKey, Counter.zero()))
        }

        fun cborWrapper(): DataItem = key.cborWrapper()

        companion object {
            fun fromCborWrapper(wrapper: DataItem) = RootKey(CipherKey.fromCborWrapper(wrapper))
        }
    }

    /**
     * The message keys and the next chain key come from the same chain key under different salts,
     * so neither can be computed from the other.
     */
    class ChainKey(val key: MacKey, val index: Counter) {
        fun messageKeys(): DRKeys.MessageKeys {
            val secret = DerivedSecret.kdf(key.key, MESSAGE_KEYS_SALT, Info.hashRatchet)
            return DRKeys.MessageKeys(secret.cipherKey, secret.macKey, index)
        }

        fun next(): ChainKey {
            // Each step moves the index up by one; the old chain key is not kept.
            return ChainKey(DerivedSecret.kdf(key.key, NEXT_KEY_SALT, Info.hashRatchet).macKey, index.next())
        }

        fun cborWrapper(): DataItem = CborBuilder()
            .addArray().add(key.cborWrapper()).add(index.cborWrapper()).end().build().first()

        companion object {
            // The two salts have to differ, or the message keys and the next chain key would come
            // out the same.
            private val MESSAGE_KEYS_SALT = byteArrayOf(1)
            private val NEXT_KEY_SALT = byteArrayOf(2)

            fun fromCborWrapper(wrapper: DataItem): ChainKey {
                // Items beyond the first two are ignored.
                val items = items(wrapper, 2)
                return ChainKey(MacKey.fromCborWrapper(items[0]), Counter.fromCborWrapper(items[1]))
            }
        }
    }

    class SendChain(var chainKey: ChainKey, val ratchetKey: DRKeys.KeyPair) {
        fun cborWrapper(): DataItem = CborBuilder()
            .addArray().add(chainKey.cborWrapper()).add(ratchetKey.cborWrapper()).end().build().first()

        companion object {
            fun fromCborWrapper(wrapper: DataItem): SendChain {
                val items = items(wrapper, 2)
                return SendChain(ChainKey.fromCborWrapper(items[0]), DRKeys.KeyPair.fromCborWrapper(items[1]))
            }
        }
    }

    /**
     * messageKeys caches the keys of skipped messages, in ascending counter order, until those
     * messages arrive.
     */
    class ReceiveChain(
        var chainKey: ChainKey,
        val ratchetKey: DRKeys.PublicKey,
        val messageKeys: ArrayList<DRKeys.MessageKeys> = arrayListOf()
    ) {
        // A message below the chain index is readable only with a cached key; without one it was
        // already read. The key is used up only once the message has authenticated.
        fun tryMessageKeys(env: DRMessages.Envelope, message: DRMessages.CipherMessage): ByteArray {
            // The lookup is by counter alone, within this chain's cache.
            val keys = messageKeys.firstOrNull { it.counter == message.counter }
                ?: throw DRError.DuplicateMessage()
            if (!env.verify(keys.macKey)) {
                throw DRError.InvalidSignature()
            }
            // The key is removed only after the MAC has been checked, so a message that fails
            // verification does not use up the cached key.
            messageKeys.remove(keys)
            return keys.decrypt(message.cipherText)
        }

        // Changes nothing: returns the chain key at the message's counter, its message keys and
        // the keys of the counters skipped on the way.
        fun stageMessageKeys(
            message: DRMessages.CipherMessage
        ): Triple<ChainKey, DRKeys.MessageKeys, List<DRKeys.MessageKeys>> {
            // The gap is checked before any derivation, which bounds both the loop and the number
            // of keys cached.
            if (message.counter.value() - chainKey.index.value() > DRSessionState.MAX_COUNTER_GAP) {
                throw DRError.TooDistantFuture()
            }
            var key = chainKey
            val skipped = arrayListOf<DRKeys.MessageKeys>()
            // Example: at index 3 a message with counter 5 caches the keys of 3 and 4 and returns
            // those of 5. An equal counter skips nothing.
            while (key.index.value() < message.counter.value()) {
                skipped.add(key.messageKeys())
                key = key.next()
            }
            // The returned chain key is still at the message's counter.
            return Triple(key, key.messageKeys(), skipped)
        }

        fun commitMessageKeys(keys: List<DRKeys.MessageKeys>) {
            // Appending keeps the cache ascending only while the new keys come from counters above
            // those already cached.
            messageKeys.addAll(keys)
        }

        fun cborWrapper(): DataItem = CborBuilder()
            .addArray().add(chainKey.cborWrapper()).add(ratchetKey.cborWrapper()).addArray().run {
                // The cached keys are written in list order, and fromCborWrapper reads them back
                // in the same order.
                messageKeys.forEach { add(it.cborWrapper()) }
                end()
            }.end().build().first()

        companion object {
            fun fromCborWrapper(wrapper: DataItem): ReceiveChain {
                val items = items(wrapper, 3)
                // An empty array is accepted as an empty cache.
                val keys = items(items[2], 0).map { DRKeys.MessageKeys.fromCborWrapper(it) }
                return ReceiveChain(
                    ChainKey.fromCborWrapper(items[0]),
                    DRKeys.PublicKey.fromCborWrapper(items[1]),
                    ArrayList(keys)
                )
            }
        }
    }

    companion object {
        // The items of a CBOR array of at least the given size; anything else is DRError.Decoding.
        private fun items(wrapper: DataItem, size: Int): List<DataItem> {
            // Anything that is not a CBOR array fails here as well.
            val items = (wrapper as? CborArray)?.dataItems
            if (items == null || items.size < size) {
                throw DRError.Decoding()
            }
            return items
        }
    }
}
