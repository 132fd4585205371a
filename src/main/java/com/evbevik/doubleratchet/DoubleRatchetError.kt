package com.evbevik.doubleratchet

/**
 * The nested errors extend DRError, not this class, so catching DoubleRatchetError does not catch
 * them.
 */
open class DoubleRatchetError(message: String? = null): Exception(message) {
    /** There is no local identity, create or fetch one */
    class NoLocalIdentity: DRError()

    /** Local identity exists in the system already */
    class LocalIdentityExists: DRError()

    /** No session was found for the remote and the incoming message cannot establish one */
    class NoSession: DRError()
}
