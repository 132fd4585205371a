package com.evbevik.doubleratchet

/** General Double Ratchet errors */
open class DRError(message: String? = null) : Exception(message) {
    class InvalidMessage() : DRError()
    class DuplicateMessage() : DRError()
    class OutdatedMessage(): DRError()
    class InvalidSignature(): DRError()
    class RemoteIdentityChanged(): DRError()
    /**
     * The key id is carried in the message text so the missing prekey can be identified.
     */
    class PreKeyNotFound(key: Int) : DRError("preKeyId: $key")
    class TooDistantFuture() : DRError()
    class LocalIdentityChanged() : DRError()
    class Decoding() : DRError() // failed to base64 decode
    /**
     * Subclasses with no arguments carry no message; the error type alone says what went wrong.
     */
    class Logic(message: String) : DRError(message) // This shouldn't be hit. The reason is passed.
}
