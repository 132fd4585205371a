/*
 * Persists Double Ratchet state as plain files under one root directory. Sessions, pre-keys, the
 * local identity and sent pre-key offers each get their own subdirectory, while "version" and
 * "lastprekeyid" sit at the root as 4-byte big-endian ints handled through ByteBuffer. The init
 * block creates every directory, so later reads and writes can assume they exist, and then calls
 * migrate when the stored version differs from the version property. Loaders for optional values
 * turn any read or decode failure into null, while loadSession reports an unreadable file as
 * NoSession.
 */
package com.evbevik.doubleratchet

import java.io.File
import java.nio.ByteBuffer

class DRFileStore(path: File) {
    private val sessionDirectory: File
    private val preKeyDirectory: File
    private val sentPreKeyOfferDirectory: File
    private val identityDirectory: File
    private val rootPath: File

    fun delete(): Unit {
        rootPath.deleteRecursively()
    }

    fun clear(): Boolean {
        // A missing lastprekeyid file counts as cleared; the version file is left in place, so the
        // stored version survives a clear.
        val clearedLastPreKeyIdFile = File(rootPath, "lastprekeyid").let { !it.exists() || it.delete() }
        // Infix and does not short-circuit, so every delete and mkdirs runs even after an earlier
        // failure, and the result is true only when all nine steps succeed.
        return clearedLastPreKeyIdFile
            .and(sessionDirectory.deleteRecursively())
            .and(preKeyDirectory.deleteRecursively())
            .and(identityDirectory.deleteRecursively())
            .and(sentPreKeyOfferDirectory.deleteRecursively())
            .and(sessionDirectory.mkdirs())
            .and(preKeyDirectory.mkdirs())
            .and(identityDirectory.mkdirs())
            .and(sentPreKeyOfferDirectory.mkdirs())
    }

    /**
     * Declared above the init block, so it already holds 1 when init compares it with the stored
     * value.
     */
    val version: Int = 1

    /**
     * With no version file the current version is returned, so a fresh store never triggers
     * migrate.
     */
    fun fetchVersion() : Int {
        val file = File(rootPath, "version")
        return if(file.exists() && file.isFile) {
            val bb = ByteBuffer.wrap(loadFile(file))
            bb.int
        } else { version }
    }

    fun writeVersion(version: Int) {
        val file = File(rootPath, "version")
        val data = ByteBuffer.allocate(4).putInt(version).array()
        writeFile(file, data)
    }

    fun fetchLastPreKeyId() : Int {
        val file = File(rootPath, "lastprekeyid")
        return if(file.exists() && file.isFile) {
            val bb = ByteBuffer.wrap(loadFile(file))
            bb.int
        } else {
            0
        }
    }

    fun writeLastPreKeyId(preKeyId: Int) {
        val file = File(rootPath, "lastprekeyid")
        val data = ByteBuffer.allocate(4).putInt(preKeyId).array()
        writeFile(file, data)
    }

    fun loadSession(localIdentity: DRKeys.IdentityKeyPair, id: String) : DRSession {
        val file = File(sessionDirectory, id)

        // A session file that cannot be read means there is no session
        val data = try {
            loadFile(file)
        } catch (e: Exception) {
            // Only read failures map to NoSession; an exception thrown by DRSession.decode reaches
            // the caller unchanged.
            throw DoubleRatchetError.NoSession()
        }

        return DRSession.decode(localIdentity, data)
    }

    fun saveSession(id: String, session: DRSession) {
        writeFile(File(sessionDirectory, id), session.encode())
    }

    fun deleteSession(id: String) {
        deleteFile(File(sessionDirectory, id))
    }

    /**
     * walkTopDown yields the sessions directory itself first, and drop(1) skips it; the result is
     * a lazy sequence of (file name, last-modified millis) pairs, one per stored session id.
     */
    fun allSessions() = sessionDirectory.walkTopDown().drop(1).map { Pair(it.name, it.lastModified()) }

    fun loadIdentity() : DRKeys.IdentityKeyPair? {
        val file = File(identityDirectory, "local")

        return try {
            val data = loadFile(file)
            return DRKeys.IdentityKeyPair.decode(data)
        } catch (e: Exception) {
            null
        }
    }

    fun saveIdentity(identity: DRKeys.IdentityKeyPair) {
        writeFile(File(identityDirectory, "local"), identity.encode())
    }

    fun addPreKey(key: DRKeys.PreKey) {
        writeFile(File(preKeyDirectory, "${key.keyId}"), key.encode())
    }

    fun loadPreKey(id: Int) : DRKeys.PreKey? {
        val file = File(preKeyDirectory, "$id")
        return try {
            val data = loadFile(file)
            return DRKeys.PreKey.decode(data)
        } catch (e: Exception) {
            null
        }
    }

    fun deletePreKey(id: Int) {
        deleteFile(File(preKeyDirectory, "$id"))
    }

    fun addPreKeyOffer(key: DRKeys.PreKey, sessionId: String) {
        writeFile(File(sentPreKeyOfferDirectory, sessionId), key.encode())
        // A reverse index, "id_" plus the key id holding the session id as UTF-8, lets
        // deletePreKeyOffer(Int) find an offer from the pre-key id alone. For example, key 7
        // offered to session "s1" writes offers/s1 and offers/id_7 containing "s1".
        writeFile(File(sentPreKeyOfferDirectory, "id_" + key.keyId.toString()), sessionId.toByteArray())
    }

    fun fetchPreKeyOffer(sessionId: String) : DRKeys.PreKey? {
        val file = File(sentPreKeyOfferDirectory, sessionId)
        return try {
            val data = loadFile(file)
            return DRKeys.PreKey.decode(data)
        } catch (e: Exception) {
            null
        }
    }

    private fun deletePreKeyOffer(sessionId: String) {
        deleteFile(File(sentPreKeyOfferDirectory, sessionId))
    }

    fun deletePreKeyOffer(preKeyId: Int) {
        val offerIdFile = File(sentPreKeyOfferDirectory, "id_" + preKeyId.toString())
        // The index file is removed before the offer it names; if the index is missing or
        // unreadable, the exception is swallowed and nothing is deleted.
        return try {
            val offerId = loadFile(offerIdFile).toString(Charsets.UTF_8)
            deleteFile(offerIdFile)
            deletePreKeyOffer(offerId)
        } catch (e: Exception) { }
    }

    // I/O

    private fun writeFile(path: File, bytes: ByteArray) {
        // writeBytes replaces any existing file, so saving under an existing id overwrites it.
        path.writeBytes(array = bytes)
    }

    private fun loadFile(file: File) = file.readBytes()

    @Suppress("SameParameterValue")
    private fun deleteFile(file: File) {
        file.delete()
    }


    fun migrate() {
        // Migrations between store versions go here.
    }

    init {
        rootPath = path
        sessionDirectory = File(path, "sessions")
        preKeyDirectory = File(path, "prekeys")
        identityDirectory = File(path, "identities")
        sentPreKeyOfferDirectory = File(path, "offers")

        path.mkdirs()
        sessionDirectory.mkdirs()
        preKeyDirectory.mkdirs()
        identityDirectory.mkdirs()
        sentPreKeyOfferDirectory.mkdirs()

        if(version != fetchVersion()) migrate()
    }
}
