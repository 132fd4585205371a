/*
 * Defines the key material for a double-ratchet session and its CBOR wire format: paired Edwards
 * and Curve keys, prekeys, signed prekey bundles, identities and per-message keys. Each
 * serializable type builds a CBOR array in cborWrapper(), and encode() writes that item to bytes.
 * decode() parses the bytes and passes the first top-level item to fromCborWrapper(), which
 * rebuilds the object and turns a wrong shape or item type into DRError.Decoding. Composite types
 * nest the wrappers of their parts, so a PreKey encodes as [version, keyId, [[secEdward,
 * secCurve], [pubEdward, pubCurve]]]. New keys come from ExternalCrypto through KeyPair.new(),
 * which derives the Curve half of each key from its Edwards half, and every equals() defined here
 * compares array contents rather than array references.
 */
package com.evbevik.doubleratchet

import co.nstant.`in`.cbor.CborBuilder
import co.nstant.`in`.cbor.CborDecoder
import co.nstant.`in`.cbor.CborEncoder
import co.nstant.`in`.cbor.model.ByteString
import co.nstant.`in`.cbor.model.DataItem
import co.nstant.`in`.cbor.model.UnsignedInteger
import com.evbevik.doubleratchet.DRSession.Counter
import com.evbevik.doubleratchet.DerivedSecret.CipherKey
import com.evbevik.doubleratchet.DerivedSecret.MacKey
import com.evbevik.utils.AppUtils
import com.evbevik.utils.CryptoHelper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * DRKeys holds no state of its own and only groups the nested key types and the prekey helpers in
 * its companion.
 */
class DRKeys {
    /**
     * pubEdward is the Ed25519 key used by verify() and the fingerprints, and pubCurve is the key
     * that SecretKey.sharedSecret() combines with secCurve. KeyPair.new() derives pubCurve from
     * pubEdward, but this constructor stores any two arrays without checking that they match.
     */
    class PublicKey(val pubEdward: ByteArray, val pubCurve: ByteArray) {

        fun clone(): DRKeys.PublicKey {
            // Copies both arrays, so the clone shares no mutable bytes with this key; the
            // constructor itself keeps the arrays it is given.
            return PublicKey(pubEdward.clone(), pubCurve.clone())
        }
        // Verifies that the provided data was signed by the secret key associated with this public key
        fun verify(signature: ByteArray, message: ByteArray): Boolean {
            // Only pubEdward takes part in the check; pubCurve is never used here.
            return ExternalCrypto.verifySignature(signature, message, pubEdward)
        }
        fun fingerprint(): String {
            // Hex of pubEdward alone, so two keys with the same Edwards bytes and different Curve
            // bytes get the same fingerprint.
            return CryptoHelper.bytesToHex(pubEdward)
        }
        fun fingerprint(salt: ByteArray): String {
            val fingerprint = ByteArray(pubEdward.size)
            // Each key byte is XORed with the salt byte at i % salt.size, so the salt repeats:
            // with a 32-byte key and a 3-byte salt, byte 5 uses salt[2] and byte 6 uses salt[0].
            // An empty salt makes the modulo throw ArithmeticException, and the same key gives
            // different strings under different salts.
            for (i in pubEdward.indices) {
                fingerprint[i] = (pubEdward[i].toInt() xor salt[i % salt.size].toInt()).toByte()
            }
            return CryptoHelper.bytesToHex(fingerprint)
        }
        fun encode(): ByteArray {
            val outputStream = ByteArrayOutputStream()
            // Writes the two-item array from cborWrapper(), which decode() reads back.
            CborEncoder(outputStream).encode(cborWrapper())
            return outputStream.toByteArray()
        }
        override fun equals(other: Any?): Boolean {
            // Compares contents, so a clone() or a decoded copy equals the original.
            return other is PublicKey
                    && pubEdward.contentEquals(other.pubEdward)
                    && pubCurve.contentEquals(other.pubCurve)
        }
        override fun hashCode(): Int {
            // Mixes both content hashes, so keys that are equal under equals() always get the same
            // hash; the constants only spread the values.
            return (pubEdward.contentHashCode() * 31 + pubCurve.contentHashCode()) * 37 + 5
        }

        companion object {
            fun decode(encodedBytes: ByteArray): PublicKey {
                val inputStream = ByteArrayInputStream(encodedBytes)
                // The decoder parses the whole input, but only the first top-level item is rebuilt
                // and any later items are ignored.
                val dataItems = CborDecoder(inputStream).decode()
                return fromCborWrapper(dataItems.first())
            }
            fun fromCborWrapper(wrapper: DataItem): PublicKey {
                try {
                    // The array cast, the indexing and both ByteString casts all run inside the
                    // try, so a non-array, a too-short array or a wrong item type becomes
                    // DRError.Decoding; items after index 1 are ignored.
                    val pieces = (wrapper as co.nstant.`in`.cbor.model.Array).dataItems
                    val pubEdward = (pieces[0] as ByteString).bytes
                    val pubCurve = (pieces[1] as ByteString).bytes
                    return PublicKey(pubEdward, pubCurve)
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }
            }
        }

        fun cborWrapper(): DataItem {
            // Writes [pubEdward, pubCurve] as two byte strings, in the order fromCborWrapper()
            // expects.
            val dataItems = CborBuilder()
                .addArray()
                .add(pubEdward)
                .add(pubCurve)
                .end()
                .build()
            // build() returns the list of top-level items, and this array is its only one.
            return dataItems.first()
        }
    }


    /**
     * Secret counterpart of PublicKey: secEdward signs and secCurve is used for key agreement. It
     * has the same two-array layout and the same equality rules.
     */
    class SecretKey(val secEdward: ByteArray, val secCurve: ByteArray) {

        fun clone(): SecretKey {
            return SecretKey(secEdward.clone(), secCurve.clone())
        }
        fun sign(message: ByteArray): ByteArray {
            // The !! turns a null from ExternalCrypto.sign into a NullPointerException, so callers
            // either get a signature or an exception.
            return ExternalCrypto.sign(message, secEdward)!!
        }
        fun sharedSecret(publicKey: PublicKey): ByteArray? {
            // Combines our secCurve with the peer's pubCurve; the peer's pubEdward is not used,
            // and a null result is passed straight to the caller.
            return ExternalCrypto.sharedSecret(publicKey.pubCurve, secCurve)
        }
        fun encode(): ByteArray {
            val outputStream = ByteArrayOutputStream()
            CborEncoder(outputStream).encode(cborWrapper())
            return outputStream.toByteArray()
        }
        override fun equals(other: Any?): Boolean {
            return other is SecretKey
                    && secEdward.contentEquals(other.secEdward)
                    && secCurve.contentEquals(other.secCurve)
        }
        override fun hashCode(): Int {
            return (secEdward.contentHashCode() * 31 + secCurve.contentHashCode()) * 37 + 5
        }

        companion object {
            fun decode(encodedBytes: ByteArray): SecretKey {
                val inputStream = ByteArrayInputStream(encodedBytes)
                val dataItems = CborDecoder(inputStream).decode()
                return fromCborWrapper(dataItems.first())
            }
            fun fromCborWrapper(wrapper: DataItem): SecretKey {
                try {
                    val pieces = (wrapper as co.nstant.`in`.cbor.model.Array).dataItems
                    val secEdward = (pieces[0] as ByteString).bytes
                    val secCurve = (pieces[1] as ByteString).bytes
                    return SecretKey(secEdward, secCurve)
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }
            }
        }

        /**
         * Same [edward, curve] layout as PublicKey, so the bytes alone do not show whether they
         * hold a secret or a public key; only their position in an enclosing structure tells them
         * apart.
         */
        fun cborWrapper(): DataItem {
            val dataItems = CborBuilder()
                .addArray()
                .add(secEdward)
                .add(secCurve)
                .end()
                .build()
            return dataItems.first()
        }
    }
    /**
     * Binds a SecretKey to its PublicKey; equality requires both halves to match.
     */
    class KeyPair(val secretKey: SecretKey, val publicKey: PublicKey) {
        companion object {
            fun new(): KeyPair {
                // first is used as the Ed25519 public key and second as the secret key; each !!
                // throws NullPointerException if ExternalCrypto returns null.
                val keyPair = ExternalCrypto.keyPair()!!
                val publicKeyRaw = keyPair.first
                val secretKeyRaw = keyPair.second

                // Both Curve keys are derived from the freshly generated Edwards keys, so one
                // generated pair serves both signing and key agreement.
                val secCurveRaw = ExternalCrypto.fromEd25519SecretKey(secretKeyRaw)!!
                val pubCurveRaw = ExternalCrypto.fromEd25519PublicKey(publicKeyRaw)!!

                val secretKey = SecretKey(secretKeyRaw, secCurveRaw)
                val publicKey = PublicKey(publicKeyRaw, pubCurveRaw)
                return KeyPair(secretKey, publicKey)
            }

            fun decode(encodedBytes: ByteArray): KeyPair {
                val inputStream = ByteArrayInputStream(encodedBytes)
                val dataItems = CborDecoder(inputStream).decode()
                return fromCborWrapper(dataItems.first())
            }
            fun fromCborWrapper(wrapper: DataItem): KeyPair {
                // Only the outer array is checked in this try. Each half is then checked by its
                // own fromCborWrapper(), which throws DRError.Decoding itself.
                val (secretKeyDataItem, publicKeyDataItem) = try {
                    val pieces = (wrapper as co.nstant.`in`.cbor.model.Array).dataItems
                    Pair(pieces[0], pieces[1])
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }
                // The secret half is read first, matching the order cborWrapper() writes.
                val secretKey = DRKeys.SecretKey.fromCborWrapper(secretKeyDataItem)
                val publicKey = DRKeys.PublicKey.fromCborWrapper(publicKeyDataItem)
                return KeyPair(secretKey, publicKey)
            }
        }

        fun clone(): KeyPair {
            // Deep copy: both halves clone their byte arrays.
            return KeyPair(this.secretKey.clone(), this.publicKey.clone())
        }
        fun encode(): ByteArray {
            val outputStream = ByteArrayOutputStream()
            CborEncoder(outputStream).encode(cborWrapper())
            return outputStream.toByteArray()
        }
        override fun equals(other: Any?): Boolean {
            return other is KeyPair
                    && this.secretKey == other.secretKey
                    && this.publicKey == other.publicKey
        }
        override fun hashCode(): Int {
            // Hashes publicKey first, while cborWrapper() writes secretKey first; the order only
            // affects mixing, and equal pairs still hash alike.
            return (publicKey.hashCode() * 31 + secretKey.hashCode()) * 37 + 5
        }

        fun cborWrapper(): DataItem {
            val secretKeyDataItem = secretKey.cborWrapper()
            val publicKeyDataItem = publicKey.cborWrapper()
            // Produces [[secEdward, secCurve], [pubEdward, pubCurve]].
            val dataItems = CborBuilder()
                .addArray()
                .add(secretKeyDataItem)
                .add(publicKeyDataItem)
                .end()
                .build()
            return dataItems.first()
        }
    }
    companion object {
        // Maximum value for PreKeyId.
        const val MAX_PREKEY_ID = 2147483647

        // Generates the provided number of PreKeys with consecutive IDs starting at `start`.
        // IDs wrap around at `MAX_PREKEY_ID`.
        fun generatePreKeys(start: Int, size: Int): Array<PreKey> {
            // Widening start to Long before adding keeps start + i from overflowing Int. Example:
            // start 2147483645 with size 4 gives IDs 2147483645, 2147483646, 0 and 1, because
            // 2147483647 % MAX_PREKEY_ID is 0. For a non-negative start, MAX_PREKEY_ID itself is
            // never produced, which leaves that ID to lastResort(); a negative start gives
            // negative IDs because % keeps the sign of the dividend.
            val generatedKeys = Array(size) { i ->
                val id = ((start.toLong() + i) % MAX_PREKEY_ID).toInt()
                // Each PreKey built from an ID alone generates a new key pair, so ExternalCrypto
                // runs once per key; a size of 0 returns an empty array.
                PreKey(id)
            }
            return generatedKeys
        }
    }
    /**
     * Result of PreKeyBundle.verify().
     */
    enum class PreKeyAuth {
        // Indicates that the PreKeyBundle is not correctly signed
        Invalid,

        // Indicates that the PreKeyBundle is correctly signed
        Valid,

        // Indicates that we have no signature to check the validity of
        Unknown
    }
    /**
     * A prekey with a numeric ID and a full key pair, serialized together with a one-byte format
     * version.
     */
    class PreKey {
        private val version: Byte
        val keyId: Int
        val keyPair: KeyPair
        /**
         * Generates a new key pair; both shorter constructors set version 1.
         */
        constructor(keyId: Int) : this(1, keyId, KeyPair.new())

        constructor(keyId: Int, keyPair: KeyPair) : this(1, keyId, keyPair)

        constructor(version: Byte, keyId: Int, keyPair: KeyPair) {
            this.version = version
            this.keyId = keyId
            this.keyPair = keyPair
        }

        fun getVersion(): Byte {
            return version
        }

        companion object {
            fun lastResort(): PreKey {
                // Always uses MAX_PREKEY_ID with a key pair that is new on every call, so two
                // last-resort prekeys share an ID but not their keys.
                return PreKey(MAX_PREKEY_ID)
            }
            fun decode(encodedBytes: ByteArray): PreKey {
                val inputStream = ByteArrayInputStream(encodedBytes)
                val dataItems = CborDecoder(inputStream).decode()
                return fromCborWrapper(dataItems.first())
            }
            fun fromCborWrapper(wrapper: DataItem): PreKey {
                val (version, id, keyPairData) = try {
                    // Extract pieces from array
                    val pieces = (wrapper as co.nstant.`in`.cbor.model.Array).dataItems
                    // value is a BigInteger, and toByte() and toInt() keep only its low bits, so a
                    // version of 300 reads as 44 instead of failing.
                    val version = (pieces[0] as UnsignedInteger).value.toByte()
                    val id = (pieces[1] as UnsignedInteger).value.toInt()
                    Triple(version, id, pieces[2])
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }
                // The key pair is decoded outside the try and raises its own DRError.Decoding.
                val keyPair = KeyPair.fromCborWrapper(keyPairData)
                return PreKey(version, id, keyPair)
            }
        }

        fun clone(): PreKey {
            // Deep-copies the key pair through KeyPair.clone().
            return PreKey(this.keyId, this.keyPair.clone())
        }
        fun encode(): ByteArray {
            val outputStream = ByteArrayOutputStream()
            CborEncoder(outputStream).encode(cborWrapper())
            return outputStream.toByteArray()
        }
        override fun equals(other: Any?): Boolean {
            return other is PreKey
                    && version == other.version
                    && keyId == other.keyId
                    && keyPair == other.keyPair
        }
        override fun hashCode(): Int {
            // version is not hashed; equals() still compares it, so equal prekeys always hash
            // alike.
            return (keyId * 31 + keyPair.hashCode()) * 37 + 5
        }
        fun cborWrapper(): DataItem {
            val keyPairDataItem = keyPair.cborWrapper()
            // Produces [version, keyId, keyPair], the positions fromCborWrapper() reads.
            val dataItems = CborBuilder()
                .addArray()
                .add(version.toLong())
                .add(keyId.toLong())
                .add(keyPairDataItem)
                .end()
                .build()
            return dataItems.first()
        }
    }
    /**
     * The public half of a prekey as sent to a peer, together with an identity key and an optional
     * signature over the prekey's pubEdward.
     */
    class PreKeyBundle {
        fun getVersion(): Byte {
            return version
        }

        private val version: Byte
        val preKeyId: Int
        val publicKey: PublicKey
        val identityKey: IdentityKey
        /**
         * null means unsigned, and verify() then returns Unknown.
         */
        val signature: ByteArray?

        constructor(
            preKeyId: Int, publicKey: PublicKey, identityKey: IdentityKey, signature: ByteArray?
        ) : this(1.toByte(), preKeyId, publicKey, identityKey, signature)

        constructor(version: Byte, preKeyId: Int, publicKey: PublicKey, identityKey: IdentityKey, signature: ByteArray?) {
            this.version = version
            this.preKeyId = preKeyId
            this.publicKey = publicKey
            this.identityKey = identityKey
            this.signature = signature
        }

        /**
         * Builds a bundle from a local PreKey by copying only its public key, so the secret half
         * never enters the bundle; the bundle is unsigned unless a signature is passed.
         */
        constructor(
            identity: IdentityKey, key: PreKey, signature: ByteArray? = null
        ) : this(key.keyId, key.keyPair.publicKey.clone(), identity, signature)

        companion object {
            fun signed(identity: IdentityKeyPair, key: PreKey): PreKeyBundle {
                // The identity's Edwards secret key signs the prekey's pubEdward bytes, which are
                // the same bytes verify() later checks with the identity's public key.
                val publicKey = key.keyPair.publicKey.clone()
                val signature = identity.secretKey.sign(publicKey.pubEdward)
                return PreKeyBundle(
                    key.keyId,
                    publicKey,
                    identity.publicKey.clone(),
                    signature
                )
            }

            fun decode(encodedBytes: ByteArray): PreKeyBundle {
                val inputStream = ByteArrayInputStream(encodedBytes)
                val dataItems = CborDecoder(inputStream).decode()
                return fromCborWrapper(dataItems.first())
            }
            fun fromCborWrapper(wrapper: DataItem): PreKeyBundle {
                val (version, preKeyId, publicKeyData, idKeyData, sig) = try {
                    // Extract pieces from array
                    val pieces = (wrapper as co.nstant.`in`.cbor.model.Array).dataItems
                    // A signature is read only when the array has exactly five items. Four items
                    // give a null signature, and fewer than four fail on indexing and become
                    // DRError.Decoding.
                    val hasSig = pieces.size == 5
                    val version = (pieces[0] as UnsignedInteger).value.toByte()
                    val preKeyId = (pieces[1] as UnsignedInteger).value.toInt()
                    val publicKeyData = pieces[2]
                    val idKeyData = pieces[3]
                    var sig: ByteArray? = null
                    if (hasSig) {
                        val sigData = pieces[4]
                        sig = (sigData as ByteString).bytes
                    }
                    AppUtils.Quintet(version, preKeyId, publicKeyData, idKeyData, sig)
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }

                // The nested keys are decoded after the try and raise their own DRError.Decoding.
                val publicKey = PublicKey.fromCborWrapper(publicKeyData)
                val idKey = IdentityKey.fromCborWrapper(idKeyData)
                return PreKeyBundle(version, preKeyId, publicKey, idKey, sig)
            }
        }

        fun verify(): PreKeyAuth {
            val signature = this.signature
            return if (signature == null) {
                PreKeyAuth.Unknown
            } else {
                // Checks the signature against the identity key carried in this bundle, over
                // pubEdward only.
                val isValid = identityKey.publicKey.verify(signature, this.publicKey.pubEdward)
                if (isValid) PreKeyAuth.Valid
                else PreKeyAuth.Invalid
            }
        }
        /**
         * Keeps the ID, the same publicKey object and the old signature. verify() on the result
         * therefore checks that signature against newIdentityKey and reports Valid only if that
         * key made it.
         */
        fun withNewIdentityKey(newIdentityKey: IdentityKey): PreKeyBundle {
            return PreKeyBundle(
                this.preKeyId,
                this.publicKey,
                newIdentityKey,
                this.signature
            )
        }
        fun encode(): ByteArray {
            val outputStream = ByteArrayOutputStream()
            CborEncoder(outputStream).encode(cborWrapper())
            return outputStream.toByteArray()
        }
        override fun equals(other: Any?): Boolean {
            // A missing signature and an empty one compare equal, because both are replaced by an
            // empty array before contentEquals.
            return other is PreKeyBundle
                    && version == other.version
                    && preKeyId == other.preKeyId
                    && publicKey == other.publicKey
                    && identityKey == other.identityKey
                    && (signature ?: byteArrayOf()).contentEquals(other.signature ?: byteArrayOf())
        }
        override fun hashCode(): Int {
            // The identity and public key hashes are added to the ID term rather than multiplied
            // in; version is not hashed.
            val hash = preKeyId * 31 + publicKey.hashCode() + 19 + identityKey.hashCode() + 13
            // A null signature adds 1, which is also what contentHashCode() returns for an empty
            // array, so hashCode() agrees with equals() on that case.
            return (hash + (signature?.contentHashCode() ?: 1) + 11) * 37 + 5
        }
        fun cborWrapper(): DataItem {
            val publicKeyDataItem = publicKey.cborWrapper()
            val identityKeyDataItem = identityKey.cborWrapper()
            // The array stays open so the signature can be added only when present, which gives
            // the four or five items fromCborWrapper() expects.
            var builder = CborBuilder()
                .addArray()
                .add(version.toLong())
                .add(preKeyId.toLong())
                .add(publicKeyDataItem)
                .add(identityKeyDataItem)
            // An empty signature still writes a fifth item and decodes as an empty array, not as
            // null.
            signature?.let {  builder = builder.add(it) }
            val dataItems = builder.end().build()
            return dataItems.first()
        }
    }
    /**
     * Either a public identity key alone or a full identity key pair, tagged 0 or 1 in the
     * encoding.
     */
    sealed class Identity {
        class Key(val key: IdentityKey) : Identity()
        class Pair(val pair: IdentityKeyPair) : Identity()

        companion object {
            fun decode(encodedBytes: ByteArray): Identity {
                val inputStream = ByteArrayInputStream(encodedBytes)
                val dataItems = CborDecoder(inputStream).decode()
                return fromCborWrapper(dataItems.first())
            }
            fun fromCborWrapper(wrapper: DataItem): Identity {
                val (variant, data) = try {
                    val pieces = (wrapper as co.nstant.`in`.cbor.model.Array).dataItems
                    // The tag goes through toByte(), so only its low 8 bits choose the variant.
                    val variant = (pieces[0] as UnsignedInteger).value.toByte()
                    kotlin.Pair(variant, pieces[1])
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }
                // Any tag other than 0 or 1 is rejected here, after the try.
                return when (variant) {
                    0.toByte() -> Identity.Key(IdentityKey.fromCborWrapper(data))
                    1.toByte() -> Identity.Pair(IdentityKeyPair.fromCborWrapper(data))
                    else -> throw DRError.Decoding()
                }
            }
        }

        fun encode(): ByteArray {
            val outputStream = ByteArrayOutputStream()
            CborEncoder(outputStream).encode(cborWrapper())
            return outputStream.toByteArray()
        }
        override fun equals(other: Any?): Boolean {
            // No else branch is needed because Identity is sealed with these two subclasses, and a
            // Key never equals a Pair.
            return when (this) {
                is Key -> other is Key && key == other.key
                is Pair -> other is Pair && pair == other.pair
            }
        }
        override fun hashCode(): Int {
            return when (this) {
                is Key -> key.hashCode()
                is Pair -> pair.hashCode()
            }
        }
        fun cborWrapper(): DataItem {
            val value: DataItem
            val variant: Long
            when (this) {
                is Key -> {
                    value = key.cborWrapper()
                    variant = 0
                }
                is Pair -> {
                    value = pair.cborWrapper()
                    variant = 1
                }
            }
            // Produces [variant, value] with 0 for Key and 1 for Pair, the tags fromCborWrapper()
            // switches on.
            val dataItems = CborBuilder()
                .addArray()
                .add(variant)
                .add(value)
                .end()
                .build()
            return dataItems.first()
        }
    }
    /**
     * A public key used as a long-term identity; it adds no fields of its own.
     */
    class IdentityKey(val publicKey: PublicKey) {

        fun clone(): IdentityKey {
            return IdentityKey(publicKey.clone())
        }
        fun fingerprint(): String {
            return publicKey.fingerprint()
        }
        fun fingerprint(salt: ByteArray): String {
            return publicKey.fingerprint(salt)
        }
        fun encode(): ByteArray {
            val outputStream = ByteArrayOutputStream()
            CborEncoder(outputStream).encode(cborWrapper())
            return outputStream.toByteArray()
        }
        override fun equals(other: Any?): Boolean {
            return other is IdentityKey && publicKey == other.publicKey
        }
        override fun hashCode(): Int {
            return publicKey.hashCode()
        }

        companion object {
            fun decode(encodedBytes: ByteArray): IdentityKey {
                val inputStream = ByteArrayInputStream(encodedBytes)
                val dataItems = CborDecoder(inputStream).decode()
                return fromCborWrapper(dataItems.first())
            }
            fun fromCborWrapper(wrapper: DataItem): IdentityKey {
                // There is no extra array layer, so the wrapper is read directly as a PublicKey,
                // matching cborWrapper().
                val publicKey = PublicKey.fromCborWrapper(wrapper)
                return IdentityKey(publicKey)
            }
        }

        fun cborWrapper(): DataItem {
            // Adds the PublicKey array as a top-level item without wrapping it, so an encoded
            // IdentityKey has the same bytes as its PublicKey.
            val dataItems = CborBuilder()
                .add(publicKey.cborWrapper())
                .build()
            return dataItems.first()
        }
    }
    /**
     * The long-term secret key together with its public IdentityKey, serialized with a format
     * version.
     */
    class IdentityKeyPair {
        val secretKey: SecretKey
        /**
         * Typed as IdentityKey, so it encodes as a bare [pubEdward, pubCurve] array.
         */
        val publicKey: IdentityKey
        val version: Byte

        constructor(secretKey: SecretKey, publicKey: IdentityKey) {
            this.version = 1.toByte()
            this.secretKey = secretKey
            this.publicKey = publicKey
        }

        constructor(version: Byte, secretKey: SecretKey, publicKey: IdentityKey) {
            this.version = version
            this.secretKey = secretKey
            this.publicKey = publicKey
        }

        companion object {
            fun new(): IdentityKeyPair {
                val keyPair = KeyPair.new()
                // Reuses KeyPair.new(), so the identity gets both Edwards and Curve keys; version
                // becomes 1.
                return IdentityKeyPair(keyPair.secretKey, IdentityKey(keyPair.publicKey))
            }

            fun decode(encodedBytes: ByteArray): IdentityKeyPair {
                val inputStream = ByteArrayInputStream(encodedBytes)
                val dataItems = CborDecoder(inputStream).decode()
                return fromCborWrapper(dataItems.first())
            }
            fun fromCborWrapper(wrapper: DataItem): IdentityKeyPair {
                // Only the array shape and the version are read in this try; the version is
                // truncated to a byte just as in PreKey.
                val (version, secretKeyData, publicKeyData) = try {
                    // Extract pieces from array
                    val pieces = (wrapper as co.nstant.`in`.cbor.model.Array).dataItems
                    val version = (pieces[0] as UnsignedInteger).value.toByte()
                    Triple(version, pieces[1], pieces[2])
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }

                // Each key is decoded outside the try and raises its own DRError.Decoding.
                val secretKey = SecretKey.fromCborWrapper(secretKeyData)
                val publicKey = IdentityKey.fromCborWrapper(publicKeyData)
                return IdentityKeyPair(version, secretKey, publicKey)
            }
        }

        fun encode(): ByteArray {
            val outputStream = ByteArrayOutputStream()
            CborEncoder(outputStream).encode(cborWrapper())
            return outputStream.toByteArray()
        }
        override fun equals(other: Any?): Boolean {
            return other is IdentityKeyPair
                    && version == other.version
                    && secretKey == other.secretKey
                    && publicKey == other.publicKey
        }
        override fun hashCode(): Int {
            // Adds 31 instead of multiplying and leaves version out; every hashed part is also
            // compared in equals(), so equal pairs still hash alike.
            return (secretKey.hashCode() + 31 + publicKey.hashCode()) * 37 + 5
        }
        fun cborWrapper(): DataItem {
            val secretKeyDataItem = secretKey.cborWrapper()
            val publicKeyDataItem = publicKey.cborWrapper()
            // Produces [version, secretKey, identityKey], the order fromCborWrapper() reads.
            val dataItems = CborBuilder()
                .addArray()
                .add(version.toLong())
                .add(secretKeyDataItem)
                .add(publicKeyDataItem)
                .end()
                .build()
            return dataItems.first()
        }
    }
    /**
     * Keys for one message: cipherKey and counter drive encrypt() and decrypt(), while macKey is
     * only stored and serialized by this class. There is no equals() or hashCode(), so instances
     * compare by reference.
     */
    class MessageKeys {
        val cipherKey: CipherKey
        val macKey: MacKey
        val counter: Counter

        constructor(cipherKey: CipherKey, macKey: MacKey, counter: Counter) {
            this.cipherKey = cipherKey
            this.macKey = macKey
            this.counter = counter
        }

        companion object {
            fun decode(encodedBytes: ByteArray): MessageKeys {
                val inputStream = ByteArrayInputStream(encodedBytes)
                val dataItems = CborDecoder(inputStream).decode()
                return fromCborWrapper(dataItems.first())
            }
            fun fromCborWrapper(wrapper: DataItem): MessageKeys {
                // Only the array shape is checked in the try; each part is rebuilt afterwards by
                // its own fromCborWrapper().
                val (encKeyData, macKeyData, counterData) = try {
                    // Extract pieces from array
                    val pieces = (wrapper as co.nstant.`in`.cbor.model.Array).dataItems
                    Triple(pieces[0], pieces[1], pieces[2])
                } catch (e: Exception) {
                    throw DRError.Decoding()
                }

                val encKey = CipherKey.fromCborWrapper(encKeyData)
                val macKey = MacKey.fromCborWrapper(macKeyData)
                val counter = Counter.fromCborWrapper(counterData)
                return MessageKeys(encKey, macKey, counter)
            }
        }

        fun encrypt(plainText: ByteArray): ByteArray? {
            // The counter supplies the nonce, so decrypt() needs keys with the same counter that
            // encrypt() used; a null result from cipherKey.encrypt() is returned as is.
            return cipherKey.encrypt(plainText, counter.asNonce())
        }
        fun decrypt(cipherText: ByteArray): ByteArray {
            // Uses the same nonce derivation as encrypt().
            return cipherKey.decrypt(cipherText, counter.asNonce())
        }
        fun encode(): ByteArray {
            val outputStream = ByteArrayOutputStream()
            CborEncoder(outputStream).encode(cborWrapper())
            return outputStream.toByteArray()
        }
        fun cborWrapper(): DataItem {
            val encKeyDataItem = cipherKey.cborWrapper()
            val macKeyDataItem = macKey.cborWrapper()
            val counterDataItem = counter.cborWrapper()
            // Produces [cipherKey, macKey, counter], the order fromCborWrapper() reads.
            val dataItems = CborBuilder()
                .addArray()
                .add(encKeyDataItem)
                .add(macKeyDataItem)
                .add(counterDataItem)
                .end()
                .build()
            return dataItems.first()
        }
    }
}
