package com.evbevik.doubleratchet

import java.io.IOException

/**
 * Source of pre keys looked up by integer id.
 */
interface DRPreKeyStore {

    /**
     * Remove the pre key of given id.
     * The implementation of this interface should remove the pre key
     * in a transactional way.
     *
     * i.e. If this function throws an exception, it
     * should not have removed the prekey.
     */
    @Throws(IOException::class)
    fun remove(id: Int)

    /**
     * Get the prekey matching the given id, or null if there is none.
     */
    fun prekey(id: Int): DRKeys.PreKey?

}
