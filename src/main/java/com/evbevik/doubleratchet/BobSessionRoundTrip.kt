package com.evbevik.doubleratchet

// Creates Bob's session from Alice's first message and returns it after an encode/decode round trip
internal class BobSessionRoundTrip(private val bobIdentity: DRKeys.IdentityKeyPair, private val bobStore: DRTests.Companion.TestStore, private val helloBob: DRMessages.Envelope) : () -> DRSession {
    override fun invoke(): DRSession {
        val bobSession = DRTests.assertInitFromMessage(
            bobIdentity, bobStore,
            helloBob, "Hello Bob!".toByteArray()
        )

        // Bob's session is rebuilt from its encoded bytes so later steps run on the decoded state.
        return DRSession.decode(bobIdentity, bobSession.encode())
    }
}
