/*
 * Runs an on-device self-check of the double-ratchet session code. runTests initialises the native
 * Sodium library, then calls each scenario in a fixed order. Most scenarios create fresh identity
 * key pairs and in-memory TestStore prekey stores. They open sessions either from a prekey bundle
 * (the initiating side) or from a store plus an incoming envelope (the responding side), then
 * exchange envelopes and compare decrypted bytes and internal session state with Kotlin check
 * calls. A failed check throws IllegalStateException, which ends the run at the first failing
 * scenario; each passing scenario logs its elapsed time under the DRTests tag.
 */
package com.evbevik.doubleratchet

import android.util.Base64
import android.util.Log
import com.evbevik.doubleratchet.DRKeys.Identity
import com.evbevik.doubleratchet.DRKeys.IdentityKey
import com.evbevik.doubleratchet.DRKeys.IdentityKeyPair
import com.evbevik.doubleratchet.DRKeys.KeyPair
import com.evbevik.doubleratchet.DRKeys.PreKey
import com.evbevik.doubleratchet.DRKeys.PreKeyAuth
import com.evbevik.doubleratchet.DRKeys.PreKeyBundle
import com.evbevik.doubleratchet.DRKeys.PublicKey
import com.evbevik.doubleratchet.DRKeys.SecretKey
import com.evbevik.doubleratchet.DRMessages.Message
import com.evbevik.doubleratchet.DRSession.Counter
import com.evbevik.doubleratchet.jni.Sodium
import java.util.concurrent.TimeUnit

class DRTests {
    companion object {

        /**
         * Entry point. sodium_init runs first because every scenario generates or uses keys
         * through the native Sodium binding. The scenarios share no state, so the order only
         * decides which failure surfaces first.
         */
        fun runTests(){
            Sodium.sodium_init()
            (TimeUnit.SECONDS.sleep(1))

            // Runs before the functional scenarios. It performs tens of thousands of encryptions,
            // so it dominates the total run time.
            pathologicalCase()

            encryptDecrypt()
            counterMismatch()
            multiplePreKeyMessages()
            simultaneousPreKeyMessages()
            simultaneousMessagesRepeated()
            encodeDecodeSession()
            massCommunication()
            retryInitFromMessage()
            skippedMessageKeys()
            signedPreKeys()
            sessionStatesLimit()
            replacedPreKeys()
            maximumCounterGap()
            serialization()
            crossCompatibility()

            // Runs last. It re-encodes a live session in the older format and reads it back.
            migrationOfSessionVersion1to2()
        }


        /**
         * ByteArray == compares references, so contentEquals is needed to compare the plaintext
         * bytes. On mismatch, check throws IllegalStateException with the given message.
         */
        fun assertDecrypt(expected: ByteArray, actual: ByteArray) {
            check(expected.contentEquals(actual)) { "decrypted message does not match expected message" }
        }

        /**
         * Builds the responding side's session from its prekey store and the first incoming
         * envelope. fromPreKeyStore returns a Pair of the new session and the first envelope's
         * plaintext. The store is passed through, so any prekey lookup or removal done during
         * setup affects that same store. retryInitFromMessage depends on this.
         */
        fun assertInitFromMessage(
            identity: DRKeys.IdentityKeyPair,
            store: DRPreKeyStore,
            envelope: DRMessages.Envelope,
            t: ByteArray
        ): DRSession {
            val result = DRSession.fromPreKeyStore(store, identity, envelope)
            val session = result.first
            val data = result.second
            check(t.contentEquals(data))
            return session
        }

        /**
         * Reads prevCounter from the session state stored under the current sessionTag. If the
         * state is missing, the safe-call chain yields null, the comparison with an Int is false,
         * and check throws.
         */
        fun assertPreviousCounter(session: DRSession, expected: Int) {
            check(expected == session.sessionStates.get(session.sessionTag)?.value?.prevCounter?.value())
        }

        /**
         * check on two different string literals is always false, so any non-Plain message throws
         * IllegalStateException. In these scenarios, a session produces Plain messages only after
         * it has decrypted something from its peer.
         */
        fun assertIsPlainMessage(envelope: DRMessages.Envelope) {
            when (envelope.message) {
                is Message.Plain -> {}
                // any other message type fails the check
                else -> check("type" == "wrong")
            }
        }

        /**
         * Same shape as assertIsPlainMessage, but accepts only Keyed messages. The scenarios
         * expect Keyed for every message a session sends before it has received a reply.
         */
        fun assertIsKeyedMessage(envelope: DRMessages.Envelope) {
            when (envelope.message) {
                is Message.Keyed -> {}
                // any other message type fails the check
                else -> check("type" == "wrong")
            }
        }

        /**
         * In-memory DRPreKeyStore. preKeys is a var because remove swaps in a new, filtered array
         * rather than editing the old one.
         */
        class TestStore(var preKeys: Array<PreKey>) : DRPreKeyStore {

            /**
             * Returns clone() of the first entry whose keyId matches, or null when no entry has
             * that id. With duplicate ids, only the first is ever returned.
             */
            override fun prekey(id: Int): PreKey? {
               return preKeys.firstOrNull { it.keyId == id }?.clone()
            }

            /**
             * Drops every entry with the given id. Removing an absent id rebuilds the array with
             * the same contents.
             */
            override fun remove(id: Int) {
                preKeys =  preKeys.filter { it.keyId != id }.toTypedArray()
            }

            /**
             * Returns the current backing array itself. After a later remove, a reference obtained
             * earlier still points at the old array, including the removed key.
             */
            fun preKeySlice(): Array<PreKey>{
                return preKeys
            }
        }

        /**
         * Opens 32 sessions to Bob, one per prekey, and pushes 900 undelivered messages through
         * each. It then checks that Bob keeps one state per session and can still decrypt from all
         * of them.
         */
        fun pathologicalCase(){
            val startTime = System.currentTimeMillis()

            /*
            This tests DoS prevention by keeping the stored session states
            from growing too high.
             */

            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()

            // The size check below confirms these arguments yield 32 prekeys.
            val store = TestStore(DRKeys.generatePreKeys(0, 32))
            // Each Alice session shares aliceLocal but targets a different Bob prekey. Bob
            // therefore sees 32 independent sessions from the same remote identity.
            val alice = store.preKeySlice().map { bobBundle ->
                PreKeyBundle(bobLocal.publicKey.clone(), bobBundle)
            }.map { alice ->
                DRSession.fromPreKeyBundle(alice, aliceLocal)
            }

            check(32 == alice.size)

            /* Bob creates a session from Alice's first message */
            val bob = DRSession.fromPreKeyStore(store, bobLocal, alice.first().encrypt("hello".toByteArray())).first

            /* Alice sends a couple of prekey and message pairs */
            alice.forEach {
                // Each session encrypts 900 messages that are never delivered. The 901st,
                // decrypted below, makes Bob skip 900 counters on that chain in one step. For the
                // first session, Bob's setup already consumed counter 0, so the gap there runs
                // from 1 to 900.
                for(i  in 0..899) {
                    it.encrypt("hello".toByteArray())
                }
                // decrypt may return null, so the check demands an actual plaintext for each of
                // the 32 sessions.
                check(bob.decrypt(store, it.encrypt("hello".toByteArray())) != null)
            }


            /* Bob keeps one session state per Alice session */
            check(32 == bob.sessionStates.size)

            /* Bob can still talk with Alice */
            alice.forEach {
                // Second pass over all 32 sessions. Their states must still be usable after the
                // large skips above.
                check(bob.decrypt(store, it.encrypt("Hello Bob!".toByteArray())) != null)
            }

            // Unlike the other scenarios, this one divides by 1000 and logs whole seconds.
            Log.d("DRTests", "test pathologicalCase completed with success in ${(System.currentTimeMillis() - startTime)/1000} seconds")

        }

        /**
         * Walks a full exchange: initial keyed messages, a reply, pings, a pong, and a late
         * initial message. After each step it checks receive-chain counts and prevCounter on both
         * sides.
         */
        fun encryptDecrypt(){
            val startTime = System.currentTimeMillis()
            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()

            // aliceStore is only passed to Alice's decrypt calls; Alice's session itself comes
            // from Bob's bundle.
            val aliceStore = TestStore(DRKeys.generatePreKeys(0, 1))
            val bobStore = TestStore(DRKeys.generatePreKeys(0, 1))

            val bobBundle = PreKeyBundle(bobLocal.publicKey.clone(), bobStore.preKeySlice().first().clone())

            Log.d("DRTests", "bobIdentity edward: ${Base64.encodeToString(bobLocal.publicKey.publicKey.pubEdward, 0)}")
            Log.d("DRTests", "bobIdentity curve: ${Base64.encodeToString(bobLocal.publicKey.publicKey.pubCurve, 0)}")

            Log.d("DRTests", "bob pre key pub edward: ${Base64.encodeToString(bobStore.preKeySlice().first().keyPair.publicKey.pubEdward, 0)}")
            Log.d("DRTests", "bob pre key pub curve: ${Base64.encodeToString(bobStore.preKeySlice().first().keyPair.publicKey.pubCurve, 0)}")

            Log.d("DRTests", "bob pre key sec edward: ${Base64.encodeToString(bobStore.preKeySlice().first().keyPair.secretKey.secEdward, 0)}")
            Log.d("DRTests", "bob pre key sec curve: ${Base64.encodeToString(bobStore.preKeySlice().first().keyPair.secretKey.secCurve, 0)}")

            Log.d("DRTests", "aliceIdentity edward: ${Base64.encodeToString(aliceLocal.publicKey.publicKey.pubEdward, 0)}")
            Log.d("DRTests", "aliceIdentity curve: ${Base64.encodeToString(aliceLocal.publicKey.publicKey.pubCurve, 0)}")

            // A freshly initiated session holds one receive chain, as the check below expects.
            val alice = DRSession.fromPreKeyBundle(bobBundle, aliceLocal)

            check(1 == alice.sessionStates.get(alice.sessionTag)!!.value.receiveChains.size)
            val hello = "Hello Bob!"
            val envelope0 = alice.encrypt(hello.toByteArray())


            val hello1 = "Hello delay!"
            // A second initial message. It is held back and delivered to Bob only near the end, to
            // simulate a delayed message.
            val envelope0Bis = alice.encrypt(hello1.toByteArray())

            check(1 == alice.sessionStates.size)

            check(1 == alice.sessionStates.get(alice.sessionTag)!!.value.receiveChains.size)

            // Immediately invoked lambda. It destructures the Pair from fromPreKeyStore, checks
            // the first plaintext and yields only the session.
            val bob = {
                val (session, bobHello) = DRSession.fromPreKeyStore(bobStore, bobLocal, envelope0)
                assertDecrypt("Hello Bob!".toByteArray(), bobHello)
                session
            }()

            check(1 == bob.sessionStates.size)

            check(1 == bob.sessionStates.get(bob.sessionTag)!!.value.receiveChains.size)

            // Bob's view of the remote identity must match Alice's own public identity key. The
            // safe cast plus !! throws NullPointerException if Alice's localIdentity is not an
            // Identity.Pair.
            check(bob.remoteIdentity.fingerprint() == (alice.localIdentity as? Identity.Pair)?.pair!!.publicKey.fingerprint())

            val envelopeBob = bob.encrypt("Hello Alice!".toByteArray())

            assertDecrypt("Hello Alice!".toByteArray(), alice.decrypt(aliceStore, envelopeBob)!!)


            // After Alice decrypts Bob's reply, the test expects her session to hold no pending
            // prekey.
            check(alice.pendingPreKey == null)

            // Bob's reply adds a second receive chain to Alice's state.
            check(2 == alice.sessionStates.get(alice.sessionTag)!!.value.receiveChains.size)

            check(alice.remoteIdentity.fingerprint() == (bob.localIdentity as? Identity.Pair)?.pair!!.publicKey.fingerprint())


            // mock messages
            val ping1 = "Ping1!".toByteArray()

            val alicePing1 = alice.encrypt(ping1)

            // Alice has now heard from Bob, so her messages no longer carry prekey material.
            assertIsPlainMessage(alicePing1)

            val ping2 = "Ping2!".toByteArray()

            val alicePing2 = alice.encrypt(ping2)

            assertIsPlainMessage(alicePing2)

            // The expected 2 equals the messages Alice sent on her first sending chain, envelope0
            // and envelope0Bis, before Bob's reply.
            assertPreviousCounter(alice, 2)

            assertDecrypt("Ping1!".toByteArray(), bob.decrypt(bobStore, alicePing1)!!)

            // Ping1 arrives on a new ratchet key from Alice, so Bob's receive-chain count goes
            // from 1 to 2. Ping2 on the same chain leaves it at 2.
            check(2 == bob.sessionStates.get(bob.sessionTag)!!.value.receiveChains.size)

            assertDecrypt("Ping2!".toByteArray(), bob.decrypt(bobStore, alicePing2)!!)

            check(2 == bob.sessionStates.get(bob.sessionTag)!!.value.receiveChains.size)

            // mock pong
            val pong = "Pong!".toByteArray()

            val bobPong = bob.encrypt(pong)

            // Bob sent only "Hello Alice!" on his previous sending chain, hence 1.
            assertPreviousCounter(bob, 1)

            assertDecrypt("Pong!".toByteArray(), alice.decrypt(aliceStore, bobPong)!!)

            // Bob's pong adds Alice's third receive chain.
            check(3 == alice.sessionStates.get(alice.sessionTag)!!.value.receiveChains.size)

            // Still 2, now equal to the two pings Alice sent on her second chain before the pong
            // arrived.
            assertPreviousCounter(alice, 2)

            // simulate delay
            assertDecrypt("Hello delay!".toByteArray(), bob.decrypt(bobStore, envelope0Bis)!!)

            // A delayed message on an already known chain adds no receive chain and leaves Bob's
            // prevCounter unchanged.
            check(2 == bob.sessionStates.get(bob.sessionTag)!!.value.receiveChains.size)

            assertPreviousCounter(bob, 1)

            Log.d("DRTests", "test encryptDecrypt completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")


        }

        /**
         * Delivers Bob's five messages out of order and checks the stored skipped message keys
         * after each step, then replays all five.
         */
        fun counterMismatch(){
            val startTime = System.currentTimeMillis()

            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()

            val aliceStore = TestStore(DRKeys.generatePreKeys(0, 10))
            val bobStore = TestStore(DRKeys.generatePreKeys(0, 10))

            val bobBundle = PreKeyBundle(bobLocal.publicKey.clone(), bobStore.preKeySlice().first().clone())

            val alice = DRSession.fromPreKeyBundle(bobBundle, aliceLocal)

            val bobIncomingInit = alice.encrypt("Hello Bob!".toByteArray())

            val bob = assertInitFromMessage(bobLocal, bobStore, bobIncomingInit,"Hello Bob!".toByteArray())

            // These five messages take consecutive counters on one sending chain of Bob's, in the
            // order shown.
            val counter1 = bob.encrypt("Hello1".toByteArray())
            val counter2 = bob.encrypt("Hello2".toByteArray())
            val counter3 = bob.encrypt("Hello3".toByteArray())
            val counter4 = bob.encrypt("Hello4".toByteArray())
            val counter5 = bob.encrypt("Hello5".toByteArray())

            assertDecrypt("Hello2".toByteArray(), alice.decrypt(aliceStore, counter2)!!)


            // Decrypting counter2 first skips counter1, so one skipped key is stored. Chain 0 is
            // the newest receive chain, as skippedMessageKeys shows.
            check(1 == alice.sessionStates.get(alice.sessionTag)!!.value.receiveChains.get(0).messageKeys.size)


            assertDecrypt("Hello1".toByteArray(), alice.decrypt(aliceStore, counter1)!!)


            // counter1 uses up the stored key, leaving none.
            check(0 ==  alice.sessionStates.get(alice.sessionTag)!!.value.receiveChains.get(0).messageKeys.size)

            assertDecrypt("Hello3".toByteArray(), alice.decrypt(aliceStore, counter3)!!)


            // counter3 is the next expected message, so nothing is skipped.
            check(0 ==  alice.sessionStates.get(alice.sessionTag)!!.value.receiveChains.get(0).messageKeys.size)

            assertDecrypt("Hello5".toByteArray(), alice.decrypt(aliceStore, counter5)!!)


            // counter5 skips counter4, storing one key.
            check(1 ==  alice.sessionStates.get(alice.sessionTag)!!.value.receiveChains.get(0).messageKeys.size)

            assertDecrypt("Hello4".toByteArray(), alice.decrypt(aliceStore, counter4)!!)


            // counter4 consumes that key, so the chain is back to zero stored keys.
            check(0 ==  alice.sessionStates.get(alice.sessionTag)!!.value.receiveChains.get(0).messageKeys.size)

            // Every replay must throw DRError.DuplicateMessage. If decrypt returns normally, the
            // IllegalStateException at the next step is caught by the generic handler and
            // rethrown, so the test still fails. Any other error is rethrown as well.
            for (counter in listOf(
                counter1,
                counter2,
                counter3,
                counter4,
                counter5
            )) {
                try {
                    alice.decrypt(aliceStore, counter)
                    throw IllegalStateException("duplicate message accepted")
                } catch (e: DRError.DuplicateMessage){
                    // already decrypted messages are rejected
                } catch (e: Exception) {
                    throw e
                }
            }

            Log.d("DRTests", "test counterMismatch completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")

        }

        /**
         * Bob initialises from the first of three keyed messages that share one prekey. The other
         * two must decrypt through the existing state without adding a second one.
         */
        fun multiplePreKeyMessages(){
            val startTime = System.currentTimeMillis()

            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()

            val bobStore = TestStore(DRKeys.generatePreKeys(0, 10))

            val bobBundle = PreKeyBundle(bobLocal.publicKey.clone(), bobStore.preKeySlice().first().clone())

            val alice = DRSession.fromPreKeyBundle(bobBundle, aliceLocal)

            val bob1 = alice.encrypt("Hello Bob1".toByteArray())
            val bob2 = alice.encrypt("Hello Bob2".toByteArray())
            val bob3 = alice.encrypt("Hello Bob3".toByteArray())

            // Setting up from bob1 removes the prekey from bobStore, as retryInitFromMessage
            // shows. bob2 and bob3 therefore cannot rely on the store.
            val bob = assertInitFromMessage(bobLocal, bobStore, bob1, "Hello Bob1".toByteArray())

            check(1 == bob.sessionStates.size)

            assertDecrypt("Hello Bob2".toByteArray(), bob.decrypt(bobStore, bob2)!!)

            check(1 == bob.sessionStates.size)

            assertDecrypt("Hello Bob3".toByteArray(), bob.decrypt(bobStore, bob3)!!)

            check(1 == bob.sessionStates.size)

            Log.d("DRTests", "test multiplePreKeyMessages completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")

        }

        /**
         * Alice and Bob each start a session from the other's bundle before either has received
         * anything. Each then receives the other's keyed message.
         */
        fun simultaneousPreKeyMessages(){
            val startTime = System.currentTimeMillis()

            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()

            val aliceStore = TestStore(DRKeys.generatePreKeys(0, 10))
            val bobStore = TestStore(DRKeys.generatePreKeys(0, 10))

            val bobBundle = PreKeyBundle(bobLocal.publicKey.clone(), bobStore.preKeySlice().first().clone())
            val aliceBundle = PreKeyBundle(aliceLocal.publicKey.clone(), aliceStore.preKeySlice().first().clone())

            val alice = DRSession.fromPreKeyBundle(bobBundle, aliceLocal)
            val aliceHi = alice.encrypt("Hello Bob!".toByteArray())

            assertIsKeyedMessage(aliceHi)

            val bob = DRSession.fromPreKeyBundle(aliceBundle, bobLocal)
            val bobHi = bob.encrypt("Hello Alice!".toByteArray())

            assertIsKeyedMessage(bobHi)

            // Bob already has his own initiated state. Alice's keyed message makes him add a
            // second state from bobStore, hence the count of 2.
            val bobHr = bob.decrypt(bobStore, aliceHi)
            assertDecrypt("Hello Bob!".toByteArray(), bobHr!!)

            check(2 == bob.sessionStates.size)

            assertDecrypt("Hello Alice!".toByteArray(), alice.decrypt(aliceStore, bobHi)!!)

            check(2 == alice.sessionStates.size)

            // Once both sides have decrypted a message, the next messages are Plain in both
            // directions.
            val mok1 = alice.encrypt("That was fast!".toByteArray())

            assertIsPlainMessage(mok1)

            assertDecrypt("That was fast!".toByteArray(), bob.decrypt(bobStore, mok1)!!)

            val mok2 = bob.encrypt(":-)".toByteArray())

            assertIsPlainMessage(mok2)

            assertDecrypt(":-)".toByteArray(), alice.decrypt(aliceStore, mok2)!!)

            Log.d("DRTests", "test simultaneousPreKeyMessages completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")

        }

        /**
         * Extends the simultaneous start with two rounds of crossing plain messages. Neither side
         * may gain a third session state.
         */
        fun simultaneousMessagesRepeated(){
            val startTime = System.currentTimeMillis()

            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()

            val aliceStore = TestStore(DRKeys.generatePreKeys(0, 10))
            val bobStore = TestStore(DRKeys.generatePreKeys(0, 10))

            val bobBundle = PreKeyBundle(bobLocal.publicKey.clone(), bobStore.preKeySlice().first().clone())
            val aliceBundle = PreKeyBundle(aliceLocal.publicKey.clone(), aliceStore.preKeySlice().first().clone())

            val alice = DRSession.fromPreKeyBundle(bobBundle, aliceLocal)
            val aliceHi = alice.encrypt("Hello Bob!".toByteArray())

            assertIsKeyedMessage(aliceHi)

            val bob = DRSession.fromPreKeyBundle(aliceBundle, bobLocal)
            val bobHi = bob.encrypt("Hello Alice!".toByteArray())

            assertIsKeyedMessage(bobHi)

            assertDecrypt("Hello Bob!".toByteArray(), bob.decrypt(bobStore, aliceHi)!!)

            assertDecrypt("Hello Alice!".toByteArray(), alice.decrypt(aliceStore, bobHi)!!)

            // Both encryptions happen before either peer decrypts. Each side therefore sends on
            // its current chain without having seen the other's latest message.
            val mok1 = alice.encrypt("Echo Bob1!".toByteArray())

            assertIsPlainMessage(mok1)

            val mok1a = bob.encrypt("Echo Alice1!".toByteArray())

            assertIsPlainMessage(mok1a)

            assertDecrypt("Echo Bob1!".toByteArray(), bob.decrypt(bobStore, mok1)!!)

            check(2 == bob.sessionStates.size)

            assertDecrypt("Echo Alice1!".toByteArray(), alice.decrypt(aliceStore, mok1a)!!)

            check(2 == alice.sessionStates.size)

            val mok2 = alice.encrypt("Echo Bob2!".toByteArray())

            assertIsPlainMessage(mok2)

            val mok2a = bob.encrypt("Echo Alice2!".toByteArray())

            assertIsPlainMessage(mok2a)

            assertDecrypt("Echo Bob2!".toByteArray(), bob.decrypt(bobStore, mok2)!!)

            check(2 == bob.sessionStates.size)

            assertDecrypt("Echo Alice2!".toByteArray(), alice.decrypt(aliceStore, mok2a)!!)

            check(2 == alice.sessionStates.size)

            // A final exchange in strict turn order after the crossing rounds.
            val mk3 = alice.encrypt("Stop it!".toByteArray())

            assertDecrypt("Stop it!".toByteArray(), bob.decrypt(bobStore, mk3)!!)

            val mk4 = bob.encrypt("OK".toByteArray())

            assertDecrypt("OK".toByteArray(), alice.decrypt(aliceStore, mk4)!!)

            Log.d("DRTests", "test simultaneousMessagesRepeated completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")

        }

        /**
         * Round-trips a freshly initiated session through encode and decode. The test passes as
         * long as decode does not throw; the decoded session is not compared with the original.
         */
        fun encodeDecodeSession(){
            val startTime = System.currentTimeMillis()

            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()

            val aliceStore = TestStore(DRKeys.generatePreKeys(0, 10))

            val bobBundle = PreKeyBundle(bobLocal.publicKey.clone(), aliceStore.preKeySlice().first().clone())

            val session = DRSession.fromPreKeyBundle(bobBundle, aliceLocal)

            DRSession.decode(aliceLocal, session.encode())

            Log.d("DRTests", "test encodeDecodeSession completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")

        }

        /**
         * Sends 1002 messages (range 0..1001 inclusive) from Bob. Each is encoded to bytes and
         * decoded back before Alice decrypts it, so the envelope wire format is exercised too.
         */
        fun massCommunication(){
            val startTime = System.currentTimeMillis()

            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()

            val aliceStore = TestStore(DRKeys.generatePreKeys(0, 10))
            val bobStore = TestStore(DRKeys.generatePreKeys(0, 10))

            val bobBundle = PreKeyBundle(bobLocal.publicKey.clone(), bobStore.preKeySlice().first().clone())

            val alice = DRSession.fromPreKeyBundle(bobBundle, aliceLocal)

            val bobIncomingInit = alice.encrypt("Hello Bob!".toByteArray())

            val bob = assertInitFromMessage(bobLocal, bobStore, bobIncomingInit, "Hello Bob!".toByteArray())

            // All messages are encrypted before any is decrypted. Delivery then follows send
            // order, so Alice never stores skipped keys.
            val bobMessages = (0..1001).map { bob.encrypt("Hello Alice!".toByteArray()).encode() }

            bobMessages.forEach { msg ->
                assertDecrypt("Hello Alice!".toByteArray(), alice.decrypt(aliceStore, DRMessages.Envelope.decode(msg))!!)
            }


            Log.d("DRTests", "test massCommunication completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")

        }

        /**
         * Feeds the same initial envelope to fromPreKeyStore twice. The second attempt must fail
         * with DRError.PreKeyNotFound because the first one removed the prekey from bobStore.
         */
        fun retryInitFromMessage(){
            val startTime = System.currentTimeMillis()

            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()

            val bobStore = TestStore(DRKeys.generatePreKeys(0, 10))

            val bobBundle = PreKeyBundle(bobLocal.publicKey.clone(), bobStore.preKeySlice().first().clone())


            val alice = DRSession.fromPreKeyBundle(bobBundle, aliceLocal)

            val bobIncomingInit = alice.encrypt("Hello Bob!".toByteArray())

            assertInitFromMessage(bobLocal, bobStore, bobIncomingInit, "Hello Bob!".toByteArray())

            // check on unequal literals always throws IllegalStateException. The generic catch
            // then fails again, so only PreKeyNotFound lets the scenario pass.
            try {
                assertInitFromMessage(bobLocal, bobStore, bobIncomingInit, "Hello Bob!".toByteArray())
                check("retry" == "succeeded")
            } catch (e: DRError.PreKeyNotFound){
                // the first init removed the prekey, so the retry finds none
            }catch(e: Exception){
                // reaching here is a crash
                check("unexpected error" == "")
            }

            Log.d("DRTests", "test retryInitFromMessage completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")

        }

        /**
         * Traces chain-key indexes and stored skipped keys on both sides through lost, delayed and
         * reordered messages.
         */
        fun skippedMessageKeys(){
            val startTime = System.currentTimeMillis()

            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()

            val aliceStore = TestStore(DRKeys.generatePreKeys(0, 10))
            val bobStore = TestStore(DRKeys.generatePreKeys(0, 10))

            val bobBundle = PreKeyBundle(bobLocal.publicKey.clone(), bobStore.preKeySlice().first().clone())

            val alice = DRSession.fromPreKeyBundle(bobBundle, aliceLocal)
            val init = alice.encrypt("Hello Bob!".toByteArray())
            check(1 ==alice.sessionStates[alice.sessionTag]!!.value.receiveChains.size)
            // After one encryption, Alice's untouched receive chain stays at index 0 and her send
            // chain has advanced to index 1.
            check (Counter.zero() == alice.sessionStates[alice.sessionTag]!!.value.receiveChains[0].chainKey.index)
            check (Counter.zero().next() == alice.sessionStates[alice.sessionTag]!!.value.sendChain.chainKey.index)
            check (0 == alice.sessionStates[alice.sessionTag]!!.value.receiveChains[0].messageKeys.size )

            val bob = assertInitFromMessage(bobLocal, bobStore, init, "Hello Bob!".toByteArray())
            check (1== bob.sessionStates[bob.sessionTag]!!.value.receiveChains.size)
            // Mirrors Alice: Bob's receive chain is at 1 after decrypting the first message, and
            // his send chain has not been used.
            check (Counter.zero().next() == bob.sessionStates[bob.sessionTag]!!.value.receiveChains[0].chainKey.index)
            check (Counter.zero() == bob.sessionStates[bob.sessionTag]!!.value.sendChain.chainKey.index)
            check (0 == bob.sessionStates[bob.sessionTag]!!.value.receiveChains[0].messageKeys.size)

            //
            // Bob sends 3 messages
            // Alice receives msg2 but not msg0 and msg1
            //

            val msg0 = bob.encrypt("Hello0".toByteArray())

            // Hello1 is never delivered. Its skipped key stays stored to the end of the scenario.
            bob.encrypt("Hello1".toByteArray())

            val msg2 = bob.encrypt("Hello2".toByteArray())

            // msg2 has counter 2. Alice stores keys for counters 0 and 1 and advances the chain
            // index to 3. Bob's new ratchet key gives her a second receive chain, and her send
            // chain restarts at 0.
            assertDecrypt("Hello2".toByteArray(), alice.decrypt(aliceStore, msg2)!!)


            check (
                2 == alice.sessionStates[alice.sessionTag]!!.value.receiveChains.size)
            check (
                Counter.zero().next().next().next() == alice.sessionStates[alice.sessionTag]!!.value.receiveChains[0].chainKey.index)
            check (
                Counter.zero() == alice.sessionStates[alice.sessionTag]!!.value.sendChain.chainKey.index)
            check (
                2 == alice.sessionStates[alice.sessionTag]!!.value.receiveChains[0].messageKeys.size)
            check (
                0 == alice.sessionStates[alice.sessionTag]!!.value.receiveChains[0].messageKeys[0].counter.value())
            check (
                1 == alice.sessionStates[alice.sessionTag]!!.value.receiveChains[0].messageKeys[1].counter.value())

            //
            // Alice sends 1
            // Bob receives it
            //

            val re0 = alice.encrypt("Hello0".toByteArray())

            // Alice's reply carries a new ratchet key. Bob adds a second receive chain whose index
            // is 1 after one message, with nothing skipped.
            assertDecrypt("Hello0".toByteArray(), bob.decrypt(bobStore, re0)!!)


            check (
                2 == bob.sessionStates[bob.sessionTag]!!.value.receiveChains.size)
            check (
                Counter.zero().next() == bob.sessionStates[bob.sessionTag]!!.value.receiveChains[0].chainKey.index)
            check (
                Counter.zero() == bob.sessionStates[bob.sessionTag]!!.value.sendChain.chainKey.index)
            check (
                0 == bob.sessionStates[bob.sessionTag]!!.value.receiveChains[0].messageKeys.size)

            //
            // Alice receives delayed msg0
            //

            assertDecrypt("Hello0".toByteArray(),alice.decrypt(aliceStore, msg0)!!)


            // msg0 consumes the stored key for counter 0. Only counter 1's key remains, since
            // Hello1 is never delivered.
            check (
                2 == alice.sessionStates[alice.sessionTag]!!.value.receiveChains.size)
            check (
                1 == alice.sessionStates[alice.sessionTag]!!.value.receiveChains[0].messageKeys.size)
            check (
                1 == alice.sessionStates[alice.sessionTag]!!.value.receiveChains[0].messageKeys[0].counter.value())

            //
            // Bob sends 2 more messages
            // Alice receives the second one first
            //

            val bobNext0 = bob.encrypt("Again0".toByteArray())
            // Bob has received re0, so these go out on a new sending chain with counters 0 and 1.
            // Alice sees a new ratchet key and adds her third receive chain.
            val bobNext1 = bob.encrypt("Again1".toByteArray())

            // Receiving counter 1 first stores counter 0's key on the new chain at index 0. The
            // older chain, now at index 1, still holds counter 1's key for the lost Hello1. This
            // confirms the newest chain is at index 0.
            assertDecrypt("Again1".toByteArray(), alice.decrypt(aliceStore, bobNext1)!!)

            check (3 == alice.sessionStates[alice.sessionTag]!!.value.receiveChains.size)
            check (1 == alice.sessionStates[alice.sessionTag]!!.value.receiveChains[0].messageKeys.size)
            check (1 == alice.sessionStates[alice.sessionTag]!!.value.receiveChains[1].messageKeys.size)
            check (0 == alice.sessionStates[alice.sessionTag]!!.value.receiveChains[0].messageKeys[0].counter.value())
            check (1 == alice.sessionStates[alice.sessionTag]!!.value.receiveChains[1].messageKeys[0].counter.value())

            // Again0 uses the key stored for counter 0 on the newest chain.
            assertDecrypt("Again0".toByteArray(), alice.decrypt(aliceStore, bobNext0)!!)

            Log.d("DRTests", "test skippedMessageKeys completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")

        }

        /**
         * Checks the three verify outcomes the test expects: Unknown for an unsigned bundle,
         * Invalid for a signed bundle whose identity key was swapped, and Valid for a bundle
         * signed by the key it carries.
         */
        fun signedPreKeys(){
            val startTime = System.currentTimeMillis()

            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()

            val bobStore = TestStore(DRKeys.generatePreKeys(0, 10))

            val bobBundle = PreKeyBundle(bobLocal.publicKey.clone(), bobStore.preKeySlice().first().clone())

            // Uses the same prekey as bobBundle, but signed with Bob's identity key pair.
            val bobBundleSigned = PreKeyBundle.signed(bobLocal, bobStore.preKeySlice().first().clone())


            // Bundle with the wrong identity key
            val aliceBundle = bobBundle.withNewIdentityKey(aliceLocal.publicKey.clone())
            // The signature made with Bob's identity stays in place while the identity key becomes
            // Alice's.
            val aliceBundleSigned = bobBundleSigned.withNewIdentityKey(aliceLocal.publicKey.clone())

            // The outer when requires Unknown for the unsigned bundle. Only then does the inner
            // when check the signed one, so either wrong result throws.
            when(val alicePK1 = aliceBundle.verify()){
                PreKeyAuth.Unknown->{

                    when(val alicePK2 = aliceBundleSigned.verify()){
                        PreKeyAuth.Invalid->{
                            //
                        }
                        else ->{
                            throw IllegalStateException("wrong verification")
                        }
                    }

                }
                else -> {
                    throw IllegalStateException("wrong verification")
                }

            }

            // A separate store supplies a fresh prekey for the bundle Alice signs herself.
            val aliceVerStore = TestStore(DRKeys.generatePreKeys(0, 10))

            // Bundle signed with Alice's own identity key
            val aliceSignedBundle = PreKeyBundle.signed(aliceLocal, aliceVerStore.preKeySlice().first().clone())

            when(val aliceSignedPK = aliceSignedBundle.verify()){
                PreKeyAuth.Valid ->{
                    // nothing
                }
                else -> throw IllegalStateException("wrong verification")
            }

            Log.d("DRTests", "test signedPreKeys completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")

        }

        /**
         * Opens 499 sessions to Bob, each from a different prekey, and requires Bob to keep fewer
         * than 100 session states. The state that was oldest before each decrypt must be gone once
         * the count is high enough.
         */
        fun sessionStatesLimit(){
            val startTime = System.currentTimeMillis()

            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()

            // getBob calls prekey(i)!! for i from 1 to 499, so this store must hold prekeys with
            // those ids.
            val bobStore = TestStore(DRKeys.generatePreKeys(0, 500))

            // Bob's bundle for the prekey with the given id
            val getBob = { i: Int, store: DRPreKeyStore ->
                PreKeyBundle(bobLocal.publicKey.clone(), store.prekey(i)!!)
            }

            val bobBundle1 = getBob(1, bobStore)
            val alice = DRSession.fromPreKeyBundle(bobBundle1, aliceLocal)

            val message = alice.encrypt("Hello Bob!".toByteArray())

            assertIsKeyedMessage(message)

            // Here bob is the Pair returned by fromPreKeyStore, so later steps reach the session
            // through bob.first.
            val bob = DRSession.fromPreKeyStore(bobStore, bobLocal, message)

            check(1 == bob.first.sessionStates.size)

            // tag of the session state with the lowest index
            val oldest = { states: Map<SessionTag, DRSessionState.Indexed<DRSessionState>> ->
                states.minByOrNull { it.value.index }!!.key
            }

            // Each iteration adds a new initiating Alice session. Without eviction, Bob would hold
            // i states after iteration i, e.g. 100 at i = 100, so the size check alone forces
            // states to be dropped.
            for (i in 2..499) {
                val aliceI = DRSession.fromPreKeyBundle(getBob(i, bobStore), aliceLocal)

                val message = aliceI.encrypt("Hello Bob!".toByteArray())

                assertIsKeyedMessage(message)

                // Captured before the decrypt. The check below then asks whether adding one state
                // pushed this one out.
                val oldest_session_state = oldest(bob.first.sessionStates)

                assertDecrypt("Hello Bob!".toByteArray(), bob.first.decrypt(bobStore, message)!!)

                check(bob.first.sessionStates.size< 100)

                if( i> 99) {
                    // Skipping the first couple as they might not
                    // have been removed already and the previous
                    // check will therefore fail
                    check(!bob.first.sessionStates.containsKey(oldest_session_state))
                }

            }

            Log.d("DRTests", "test sessionStatesLimit completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")

        }

        /**
         * Two stores hold different PreKey instances under the same id. Bob initialises from the
         * first store and later decrypts using the second, and must still use his existing single
         * state.
         */
        fun replacedPreKeys(){
            val startTime = System.currentTimeMillis()

            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()
            val prekeyId = 1

            // Each store gets its own PreKey(prekeyId) call. Only the id is shared between them.
            val bobStore1 = TestStore(arrayOf(PreKey(prekeyId)))
            val bobStore2 = TestStore(arrayOf(PreKey(prekeyId)))


            val bobPreKey = bobStore1.prekey(prekeyId)!!

            val bobBundle = PreKeyBundle(bobLocal.publicKey.clone(), bobPreKey)

            val alice = DRSession.fromPreKeyBundle(bobBundle, aliceLocal)

            val hello1 = "Hello Bob1!"
            val message = alice.encrypt(hello1.toByteArray())

            var bob = assertInitFromMessage(bobLocal, bobStore1, message, hello1.toByteArray())

            check(1 == bob.sessionStates.size)

            val hello2 = "Hello Bob2!"
            val message2 = alice.encrypt(hello2.toByteArray())

            assertDecrypt(hello2.toByteArray(), bob.decrypt(bobStore1, message2)!!)

            check(1 == bob.sessionStates.size)

            val hello3 = "Hello Bob3!"
            val message3 = alice.encrypt(hello3.toByteArray())

            // message3 is still keyed, since Alice has received nothing. Bob decrypts it with his
            // existing session state while bobStore2 holds a different key under the same id, and
            // no second state appears.
            assertDecrypt(hello3.toByteArray(), bob.decrypt(bobStore2, message3)!!)

            check(1 == bob.sessionStates.size)

            Log.d("DRTests", "test replacedPreKeys completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")

        }

        /**
         * Uses a last-resort prekey, then sends 1000 more keyed messages in order. Bob must
         * decrypt each one without creating a new session state.
         */
        fun maximumCounterGap(){
            val startTime = System.currentTimeMillis()

            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()

            val bobStore = TestStore(arrayOf(PreKey.lastResort()))
            // The lookup by Int.MAX_VALUE shows this is the id the last-resort prekey carries.
            val bobPreKey = bobStore.prekey(Int.MAX_VALUE)!!

            val bobBundle = PreKeyBundle(bobLocal.publicKey.clone(), bobPreKey)

            val alice = DRSession.fromPreKeyBundle(bobBundle, aliceLocal)

            val hello = "Hello Bob!".toByteArray()
            val message = alice.encrypt(hello)

            var bob = assertInitFromMessage(bobLocal, bobStore, message, "Hello Bob!".toByteArray())

            check(1 == bob.sessionStates.size)

            for(i in 0..999){
                val hello_i = "Hello Bob!".toByteArray()
                val messageI = alice.encrypt(hello_i)

                assertDecrypt("Hello Bob!".toByteArray(), bob.decrypt(bobStore, messageI)!!)

                check(1 == bob.sessionStates.size)
            }

            Log.d("DRTests", "test maximumCounterGap completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")
        }

        /**
         * Round-trips each key type through encode and decode and compares with ==. PreKeyBundle
         * is compared field by field instead.
         */
        fun serialization(){
            val startTime = System.currentTimeMillis()

            val keysKeyPair = KeyPair.new()
            check(keysKeyPair == KeyPair.decode(keysKeyPair.encode())) { "error in KeyPair serialization" }

            val keysPreKey = PreKey(1, KeyPair.new())
            check(keysPreKey == PreKey.decode(keysPreKey.encode())) { "error in PreKey serialization" }

            val keysIdentityKey = IdentityKey(KeyPair.new().publicKey)
            check(keysIdentityKey == IdentityKey.decode(keysIdentityKey.encode())) { "error in IdentityKey serialization" }

            val identityKeyPairKeys = KeyPair.new()
            val keysIdentityKeyPair = IdentityKeyPair(identityKeyPairKeys.secretKey, IdentityKey(identityKeyPairKeys.publicKey) )
            check(keysIdentityKeyPair == IdentityKeyPair.decode(keysIdentityKeyPair.encode())) { "error in IdentityKeyPair serialization" }

            val publicKeyBundle = KeyPair.new().publicKey
            val identityKeyBundle = IdentityKey(publicKeyBundle)
            // The signature is random bytes. Only its serialization is tested, not its validity.
            val signature = ExternalCrypto.randomBytes(32)

            val preKeyBundlePreKeyBundle = PreKeyBundle(1,0,publicKeyBundle,identityKeyBundle,signature)
            val preKeyBundle = PreKeyBundle.decode(preKeyBundlePreKeyBundle.encode())

            // ByteArray needs contentEquals. When either side's signature is null, both must be
            // null to count as equal.
            val equalSignatures = if(preKeyBundle.signature != null && preKeyBundlePreKeyBundle.signature != null){
                preKeyBundle.signature.contentEquals(preKeyBundlePreKeyBundle.signature)
            }else{
                preKeyBundle.signature == null && preKeyBundlePreKeyBundle.signature == null
            }

            if(!(preKeyBundlePreKeyBundle.getVersion() == preKeyBundle.getVersion()
                &&  preKeyBundlePreKeyBundle.preKeyId == preKeyBundle.preKeyId
                &&  preKeyBundlePreKeyBundle.publicKey == preKeyBundle.publicKey
                &&  preKeyBundlePreKeyBundle.identityKey == preKeyBundle.identityKey
                    && equalSignatures)){
                throw IllegalStateException("error in PreKeyBundle serialization")
            }

            // Both the Key and Pair variants go through the same Identity.decode, which must
            // return the variant that was encoded.
            val keys1 = Identity.Key(IdentityKey(KeyPair.new().publicKey))
            check(keys1 == Identity.decode(keys1.encode())) { "error in Identity serialization" }

            val identityPairKeys = KeyPair.new()
            val keys2 = Identity.Pair(IdentityKeyPair(identityPairKeys.secretKey, IdentityKey(identityPairKeys.publicKey)))
            check(keys2 == Identity.decode(keys2.encode())) { "error in Identity serialization" }

            Log.d("DRTests", "test serialization completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")

        }

        /**
         * Builds Alice's and Bob's keys from fixed Base64 values. Bob must initialise from a
         * stored encoded envelope and recover "Hello Bob!".
         */
        fun crossCompatibility(){
            val startTime = System.currentTimeMillis()

            /*
            Fixed keys and a previously encoded message, checking that a
            message created elsewhere still decrypts.
             */
            val aliceIdentityKey =
                Base64.decode("MZ+Kg2Hthuy/hKi+Njbwi/HXzfdvL/U6Rn/m1r7cdzA=", 0)
            val aliceBaseKey =
                Base64.decode("bFGdAp1UWynBHVcpr1HgU7reilIpwOXiq0ETEIE76FA=", 0)
            val aliceIdentityKeyPair =
                IdentityKeyPair(1, SecretKey(  Base64.decode("zrajeBtaAWXAGOzcC9P62yM7M2JDAMBrbZTWS1hGuOTY8Fbjrr2wqpVRtoe/DPfEkxhngDyPSKgrgI7Gb0j4Ku==", 0),Base64.decode("+AaDaoKMH5FlJwshJGHQTPtLhXEiIQECsw8Q85omhBW=", 0) ), IdentityKey(PublicKey(aliceIdentityKey, aliceBaseKey) ))

            val bobIdentityKey = Base64.decode("luBYMbJfbMZBSZaov0yrwqIIZ5yrBTj8mng+jrfH+0o=", 0)
            val bobBaseKey = Base64.decode("SYn/dP/tinKBox8PDb8AJiXKoNJJau97SvcST/xBKx0=", 0)
            val bobIdentityKeyPair = IdentityKeyPair(1, SecretKey(  Base64.decode("zrajeBtaAWXAGOzcC9P62yM7M2JDAMBrbZTWS1hGuOTY8Fbjrr2wqpVRtoe/DPfEkxhngDyPSKgrgI7Gb0j4Ku==", 0),Base64.decode("yHL+7FVr+omU0ARNFkh6dVbD7I6ifcAM4RXBJPed3l5=", 0) ), IdentityKey(PublicKey(bobIdentityKey, bobBaseKey) ))

            val bobSignedId = Base64.decode("K6ELjoNuRm7WZngoyN92VIBX88E/cUfR47LgqmzjyUo=", 0)
            val bobRatchetKey = Base64.decode("/NVRR5xuz5fzVrogXRB9EbKNOroeQgAcUqyQuFS9ZBo=", 0)
            val bobSignedKey = Base64.decode("iBEjzVC6cjUg+/WNqMk1L5tAyLKYvDkWnoPiaQFiiF4=", 0)
            val bobSigningKey = Base64.decode("hK/gk+jvIBs0idv8tqP0NArOznLFliJA4E2EklK8ErUroQuOg25GbtZmeCjI33ZUgFfzwT9xR9HjsuCqbOPJSg==", 0)
            val bobOneTimeKeyPair = KeyPair(SecretKey(bobSigningKey, bobSignedKey) ,PublicKey(bobSignedId, bobRatchetKey))

            // bobStore.prekey(0) below finds this entry, so the second constructor argument is the
            // keyId the store matches on.
            val bobOnetime = listOf(PreKey(1, 0,bobOneTimeKeyPair))
            val bobStore = TestStore(bobOnetime.toTypedArray())

            val bobPrekey = bobStore.prekey(0)!!
            val bobBundleAlice = PreKeyBundle(bobIdentityKeyPair.publicKey.clone(),bobPrekey )

            val session = DRSession.fromPreKeyBundle(bobBundleAlice, aliceIdentityKeyPair)

            // This message and its logged encoding are only printed; nothing checks them.
            val message = session.encrypt("Hello Bob!".toByteArray())

            Log.d("DRTests", "encoded message: ${Base64.encodeToString(message.encode(),0)}")

            // A message that Alice created being replayed
            val bobMessage = "hAFYIOrOLMnAGpaQbRwWvbCQqm941MtnzHAZHufKtGYvapK3ggGEAIJYIN0HisuO9hEerx/hfAaKSNCkCv8a7RD6BEQb4MMI9Qz5WCDuGf6xlTZyCY0Q0gv4ZUqIvhvacMVkU4MR6CYWKLk4OoJYIDGfioNh7Ybsv4SovjY28Ivx1833by/1OkZ/5ta+3HcwWCBsUZ0CnVRbKcEdVymvUeBTut6KUinA5eKrQRMQgTvoUIVQpvN5ITrxAPkCuDhdsMmArgAAglgg74tQ2gwL7aWVLj0YOIcZ/YfH7qBRj2bv67nXA1mFs29YIIEj8Dg+IsmQkTNrWM6dkN6XoF1uWnisY56tNw7MVA8rSqpqeo3Cg5PBj0lY8oIBhACCWCDdB4rLjvYRHq8f4XwGikjQpAr/Gu0Q+gREG+DDCPUM+Vgg7hn+sZU2cgmNENIL+GVKiL4b2nDFZFODEegmFii5ODqCWCAxn4qDYe2G7L+EqL42NvCL8dfN928v9TpGf+bWvtx3MFggbFGdAp1UWynBHVcpr1HgU7reilIpwOXiq0ETEIE76FCFUKbzeSE68QD5Arg4XbDJgK4AAIJYIO+LUNoMC+2llS49GDiHGf2Hx+6gUY9m7+u51wNZhbNvWCCBI/A4PiLJkJEza1jOnZDel6Bdblp4rGOerTcOzFQPK0qqanqNwoOTwY9J"

            val helloBobBase64 = Base64.decode(bobMessage,0)

            // The fixed envelope is Base64-decoded, then parsed by Envelope.decode before Bob's
            // session sees it.
            val decodedMessage = DRMessages.Envelope.decode(helloBobBase64)

            // Bob's session comes from the store holding the fixed one-time key. The plaintext
            // must equal "Hello Bob!" byte for byte.
            val (bobSession, bobPlaintext) = DRSession.fromPreKeyStore(bobStore, bobIdentityKeyPair, decodedMessage)
            assertDecrypt("Hello Bob!".toByteArray(), bobPlaintext)

            Log.d("DRTests", "test crossCompatibility completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")

        }

        /**
         * Encodes a live session with encodeAsVersion1 and checks that DRSession.decode accepts
         * it. The decoded session then completes a full exchange and is encoded and decoded again.
         */
        fun migrationOfSessionVersion1to2(){
            val startTime = System.currentTimeMillis()

            val aliceLocal = IdentityKeyPair.new()
            val bobLocal = IdentityKeyPair.new()

            val aliceStore = TestStore(DRKeys.generatePreKeys(0, 10))
            val bobStore = TestStore(DRKeys.generatePreKeys(0, 10))

            val bobBundle = PreKeyBundle(bobLocal.publicKey.clone(), bobStore.preKeySlice().first().clone())


            val alice = DRSession.fromPreKeyBundle(bobBundle, aliceLocal)

            // The encoding happens before Alice has sent anything, so it holds a freshly initiated
            // state.
            val migrateState = alice.encodeAsVersion1()

            val decodedAlice = DRSession.decode(aliceLocal, migrateState)

            val aliceMessage = "Hello Bob!".toByteArray()
            // Messages from the decoded session must still let Bob initialise and match the
            // plaintext.
            val message = decodedAlice.encrypt(aliceMessage)

            val bobMessage = "Hello Bob!".toByteArray()
            val bob = assertInitFromMessage(bobLocal, bobStore, message, bobMessage)


            val aliceHello = "Hello Alice!".toByteArray()
            val messageBack = bob.encrypt(aliceHello)

            // The return value is not checked; the step only needs decrypt not to throw.
            decodedAlice.decrypt(aliceStore, messageBack)


            // Encodes again after a receive step, so the state now has more receive chains, and
            // decodes once more.
            val migrateStateBack = decodedAlice.encodeAsVersion1()

            DRSession.decode(aliceLocal, migrateStateBack)

            Log.d("DRTests", "test migrationOfSessionVersion1to2 completed with success in ${System.currentTimeMillis()  - startTime} milli seconds")

        }

    }



}
