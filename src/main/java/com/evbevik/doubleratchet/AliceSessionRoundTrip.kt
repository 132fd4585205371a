package com.evbevik.doubleratchet

// Creates Alice's session from Bob's bundle and returns it after an encode/decode round trip
internal class AliceSessionRoundTrip(private val bobBundle: DRKeys.PreKeyBundle, private val aliceIdentity: DRKeys.IdentityKeyPair) : () -> DRSession {
    override fun invoke(): DRSession {
        val aliceSession = DRSession.fromPreKeyBundle(bobBundle, aliceIdentity)
        // Encoding then decoding with the same identity makes the caller's session come from the
        // serialized form, not the in-memory one.
        return DRSession.decode(aliceIdentity, aliceSession.encode())
    }
}
