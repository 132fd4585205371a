package com.evbevik.doubleratchet

// Builds Bob's pre key bundle from the given store entry
internal class BobBundleProvider(private val bobIdentity: DRKeys.IdentityKeyPair) : (Int, DRPreKeyStore) -> DRKeys.PreKeyBundle {
    override fun invoke(spkId: Int, store: DRPreKeyStore): DRKeys.PreKeyBundle {
        return DRKeys.PreKeyBundle(
            bobIdentity.publicKey.clone(),
            store.prekey(spkId)!!,
        )
    }
}
