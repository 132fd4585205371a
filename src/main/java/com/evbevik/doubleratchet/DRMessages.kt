/*
 * Defines the CBOR wire format for double-ratchet traffic. An Envelope carries a version, a MAC
 * and a Message. A Message is a two-item array tagging either a CipherMessage (0) or a
 * PreKeyMessage (1), and a PreKeyMessage nests a CipherMessage. Encoding builds nested CBOR arrays
 * through each cborWrapper. Decoding unwraps them from the outside in through each
 * fromCborWrapper, and any wrong shape or item type is turned into DRError.Decoding.
 */
package com.evbevik.doubleratchet

import co.nstant.`in`.cbor.CborBuilder
import co.nstant.`in`.cbor.CborDecoder
import co.nstant.`in`.cbor.CborEncoder
import co.nstant.`in`.cbor.model.Array
import co.nstant.`in`.cbor.model.ByteString
import co.nstant.`in`.cbor.model.DataItem
import co.nstant.`in`.cbor.model.UnsignedInteger
import com.evbevik.doubleratchet.DRKeys.IdentityKey
import com.evbevik.doubleratchet.DRKeys.PublicKey
import com.evbevik.doubleratchet.DRSession.Counter
import com.evbevik.doubleratchet.DerivedSecret.MacKey
import com.evbevik.utils.AppUtils.Quartet
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class DRMessages {

    /**
     * Closed to Plain and Keyed, so the when in cborWrapper covers every case without an else
     * branch.
     */
    sealed class Message {

        class Plain(val cipherMessage: CipherMessage): Message()

        class Keyed(val preKeyMessage: PreKeyMessage): Message()

        fun encode(): ByteArray {
            val outputStream = ByteArrayOutputStream()
            /**
             * The whole value is written as one CBOR item. decode reads it back with first(), so
             * the two stay symmetric.
             */
            CborEncoder(outputStream).encode(cborWrapper())
            return outputStream.toByteArray()
        }

        /**
         * Plain encodes as [0, cipherMessage] and Keyed as [1, preKeyMessage]. The leading integer
         * is the type tag that fromCborWrapper switches on.
         */
        fun cborWrapper(): DataItem = when (this) {
            is Plain -> CborBuilder()
                .addArray()
                .add(0L)
                .add(cipherMessage.cborWrapper())
                .end()
                .build()
                .first()

            is Keyed -> CborBuilder()
                .addArray()
                .add(1L)
                .add(preKeyMessage.cborWrapper())
                .end()
                .build()
                .first()
        }

        companion object {
            fun decode(encodedBytes: ByteArray): Message {
                // Only the first top-level item is used, and any trailing bytes are ignored. Empty
                // input gives an empty list, so first() throws NoSuchElementException before
                // fromCborWrapper runs.
                val dataItem = CborDecoder(ByteArrayInputStream(encodedBytes))
                    .decode()
                    .first()
                return fromCborWrapper(dataItem)
            }

            fun fromCborWrapper(wrapper: DataItem): Message {
                // The casts and indexing sit in the try, so a non-array, a missing item or a
                // non-integer tag all become DRError.Decoding. Items past index 1 are ignored.
                val (messageType, messageData) = try {
                    (wrapper as Array).dataItems.let {
                        Pair(
                            (it[0] as UnsignedInteger).value.toByte(),
                            it[1]
                        )
                    }
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }

                // For example, [1, x] decodes x as a PreKeyMessage. Any tag other than 0 or 1 is
                // rejected.
                return when (messageType) {
                    (0.toByte()) -> Plain(CipherMessage.fromCborWrapper(messageData))
                    (1.toByte()) -> Keyed((PreKeyMessage.fromCborWrapper(messageData)))
                    else -> throw DRError.Decoding()
                }
            }
        }
    }

    /**
     * Laid out on the wire as the array [sessionTag, counter, previousCounter, ratchetKey,
     * cipherText]. The order must match between cborWrapper and fromCborWrapper.
     */
    class CipherMessage (
        val sessionTag: SessionTag,
        val counter: Counter,
        val previousCounter: Counter,
        val ratchetKey: PublicKey,
        val cipherText: ByteArray
    ) {
        fun encode(): ByteArray {
            val outputStream = ByteArrayOutputStream()
            CborEncoder(outputStream).encode(cborWrapper())
            return outputStream.toByteArray()
        }

        fun cborWrapper(): DataItem = CborBuilder()
            .addArray()
            .add(sessionTag.bytes)
            .add(counter.cborWrapper())
            .add(previousCounter.cborWrapper())
            .add(ratchetKey.cborWrapper())
            .add(cipherText)
            .end()
            .build()
            .first()

        companion object {

            fun decode(encodedBytes: ByteArray): CipherMessage {
                return fromCborWrapper(
                    CborDecoder(ByteArrayInputStream(encodedBytes)).decode().first()
                )
            }

            fun fromCborWrapper(wrapper: DataItem): CipherMessage {

                val compositeData: Triple<ByteArray, DataItem, DataItem>
                val encodedRatchetKey: DataItem
                val cipherText: ByteArray

                // Only the structural checks are guarded here. The Counter and PublicKey parsing
                // that follows runs outside the try, so their own errors pass through unchanged.
                try {
                    val items = (wrapper as Array).dataItems
                    // Items 1 and 2 stay raw DataItems and are parsed after the try.
                    compositeData = Triple((items[0] as ByteString).bytes, items[1], items[2])
                    encodedRatchetKey = items[3]
                    cipherText = (items[4] as ByteString).bytes
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }

                val (sessionTagBytes, encodedCounter, encodedPreviousCounter) = compositeData

                val counter = Counter.fromCborWrapper(encodedCounter)
                val previousCounter = Counter.fromCborWrapper(encodedPreviousCounter)
                val ratchetKey = PublicKey.fromCborWrapper(encodedRatchetKey)

                return CipherMessage(SessionTag(sessionTagBytes), counter, previousCounter, ratchetKey, cipherText)
            }
        }
    }

    /**
     * Laid out on the wire as [preKeyId, baseKey, identityKey, message]. The last item is a full
     * CipherMessage array nested inside it.
     */
    class PreKeyMessage(
        val preKeyId: Int,
        val baseKey: PublicKey,
        val identityKey: IdentityKey,
        val message: CipherMessage
    ) {

        fun encode(): ByteArray {
            val outputStream = ByteArrayOutputStream()
            CborEncoder(outputStream).encode(cborWrapper())
            return outputStream.toByteArray()
        }

        fun cborWrapper(): DataItem = CborBuilder()
            .addArray()
            .add(preKeyId.toLong())
            .add(baseKey.cborWrapper())
            .add(identityKey.cborWrapper())
            .add(message.cborWrapper())
            .end()
            .build()
            .first()

        companion object {

            fun decode(encodedBytes: ByteArray): PreKeyMessage {
                return fromCborWrapper(
                    CborDecoder(ByteArrayInputStream(encodedBytes)).decode().first()
                )
            }

            fun fromCborWrapper(wrapper: DataItem): PreKeyMessage {

                val compositeData: Quartet<Int, DataItem, DataItem, DataItem>

                try {
                    val items = (wrapper as Array).dataItems
                    // The Quartet gathers the four raw items so they can be destructured outside
                    // the try.
                    compositeData = Quartet((items[0] as UnsignedInteger).value.toInt(), items[1], items[2], items[3])
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }

                val (keyId, encodedBaseKey, encodedIdKey, encodedMessage) = compositeData

                val baseKey = PublicKey.fromCborWrapper(encodedBaseKey)
                val identityKey = IdentityKey.fromCborWrapper(encodedIdKey)
                val message = CipherMessage.fromCborWrapper(encodedMessage)

                return PreKeyMessage(keyId, baseKey, identityKey, message)
            }
        }
    }

    /**
     * Holds both the decoded Message and its encoded bytes. The MAC always covers messageEncoded
     * and never the whole envelope, so the version and mac fields sit outside the authenticated
     * data.
     */
    class Envelope {

        val version: Byte
        val mac: ByteArray

        val message: Message
        val messageEncoded: ByteArray

        /**
         * Used when decoding. messageEncoded is rebuilt by re-encoding the decoded Message rather
         * than kept from the input bytes. A MAC therefore verifies only if re-encoding reproduces
         * the bytes that were signed.
         */
        constructor(version: Byte, mac: ByteArray, message: Message) {
            this.version = version
            this.mac = mac
            this.message = message
            this.messageEncoded = message.encode()
        }

        /**
         * Used when sending. The version is fixed to 0x01 here.
         */
        constructor(key: MacKey, message: Message){
            this.version = 0x01.toByte()
            this.message = message
            // This must be assigned before mac, because the signature is computed over these
            // bytes.
            this.messageEncoded = message.encode()
            // The !! throws NullPointerException if sign returns null.
            this.mac = key.sign(messageEncoded)!!
        }

        /**
         * Checks the stored MAC against messageEncoded with the same key type that produced it.
         * Nothing else is checked here.
         */
        fun verify(key: MacKey): Boolean {
            return key.verify(mac, messageEncoded)
        }

        fun encode(): ByteArray {
            val outputStream = ByteArrayOutputStream()
            CborEncoder(outputStream).encode(cborWrapper())
            return outputStream.toByteArray()
        }

        /**
         * Laid out on the wire as [version, mac, message], where message is the tagged Message
         * array rather than its encoded bytes.
         */
        fun cborWrapper(): DataItem = CborBuilder()
            .addArray()
            .add(version.toLong())
            .add(mac)
            .add(message.cborWrapper())
            .end()
            .build()
            .first()

        companion object {
            fun decode(encodedBytes: ByteArray): Envelope {
                val dataItem = CborDecoder(ByteArrayInputStream(encodedBytes))
                    .decode()
                    .first()
                return fromCborWrapper(dataItem)
            }

            fun fromCborWrapper(wrapper: DataItem): Envelope {

                val compositeData: Triple<Byte, ByteArray, DataItem>

                try {
                    // For example, [1, h'…', [0, [...]]] gives version 1 and a Plain message. A
                    // missing or wrongly typed item becomes DRError.Decoding.
                    val items = (wrapper as Array).dataItems
                    compositeData = Triple(
                        (items[0] as UnsignedInteger).value.toByte(),
                        (items[1] as ByteString).bytes,
                        items[2]
                    )
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }

                val (version, mac, encodedMessage) = compositeData

                // The Message parsing errors from this call propagate as they are.
                val message = Message.fromCborWrapper(encodedMessage)

                // The decoding constructor keeps the received version and mac. Callers must still
                // call verify with the right MacKey before trusting the message.
                return Envelope(version, mac, message)
            }
        }
    }
}
