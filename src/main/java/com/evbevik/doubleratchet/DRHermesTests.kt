/*
 * Runs end-to-end scenarios between two local DRHermes parties, alice and bob, each backed by its
 * own private app directory and addressed by the session ids "a1" and "b1". Each scenario sends
 * messages through processOutgoing on one side and processIncoming on the other, checks the
 * returned Result variant and Message payload, then deletes both parties' storage and logs the
 * elapsed time. A failed check or assert helper throws IllegalStateException. Because every
 * scenario reuses the same two directories, each one depends on the previous scenario's cleanup,
 * and a throw ends runTests before later scenarios and before that scenario's own cleanup.
 */
package com.evbevik.doubleratchet

import android.content.Context
import android.util.Log

/**
 * The context is used only to obtain the two private storage directories through getDir.
 */
class DRHermesTests(val context: Context) {

    fun runTests(){
        // Wipes state left by an earlier run that threw before reaching its cleanup, so the first
        // scenario starts with no sessions in either directory.
        clean()

        sendReceive()
        simultaneousKeyExchange()
        identityChange()
        appReinstall()
        appReinstallPrekeyMessage()
        resetSession()
        callbacks()
    }

    /**
     * Calls delete on every party, so the next aliceBob call starts from empty storage in the same
     * directories.
     */
    private fun cleanup(connections: Array<DRHermes>) {
        for (hermes in connections) {
            hermes.delete()
        }
    }

    /**
     * Passes only for a Plain message whose text equals the expected string exactly; any Encrypted
     * message fails.
     */
    private fun assertPlain(message: DRHermes.Message, text: String){
        when (message) {
            is DRHermes.Message.Plain -> {
                if (message.text != text) error("Message text does not match!")
            }
            is DRHermes.Message.Encrypted -> error("Message is not plain!")
        }
    }

    /**
     * A keyed message is a Plain message that also carries a non-null pre key offer. This is what
     * the first outgoing message looks like when no session exists yet for that id.
     */
    private fun assertKeyed(message: DRHermes.Message, text: String){
        when (message) {
            is DRHermes.Message.Plain -> {
                if (message.text != text) error("Message text does not match!")
                message.offer ?: error("Message has no pre key offer!")
            }
            is DRHermes.Message.Encrypted -> error("Message is not plain!")
        }
    }

    /**
     * Accepts any Encrypted message without inspecting its contents; only the variant is checked.
     */
    private fun assertEncrypted(message: DRHermes.Message){
        when (message) {
            is DRHermes.Message.Plain -> error("Message is not encrypted!")
            is DRHermes.Message.Encrypted -> {}
        }
    }

    /**
     * The directory names are fixed, so every call reopens the same storage. This is why clean()
     * and cleanup() affect the parties built by later scenarios.
     */
    private fun aliceBob(): Pair<DRHermes, DRHermes> {
        val ad1 = context.getDir("doubleratchet_alice_test", Context.MODE_PRIVATE)
        val alice = DRHermes(ad1)
        val ad2 = context.getDir("doubleratchet_bob_test",  Context.MODE_PRIVATE)
        val bob = DRHermes(ad2)
        return Pair(alice, bob)
    }

    private fun clean(){
        val (alice, bob) = aliceBob()
        cleanup(arrayOf(alice, bob))
    }

    /**
     * Alice's first message carries an offer in plaintext. Bob takes it in with NothingToDecrypt,
     * and once the session exists his reply is encrypted and Alice decrypts it.
     */
    fun sendReceive(){
        val startTime = System.currentTimeMillis()

        val (alice, bob) = aliceBob()

        // Alice send pre key message
        var message = alice.processOutgoing("Hello Bob!", "a1")

        // Assert Alice's message is plain and has an included prekey
        assertKeyed(message, "Hello Bob!")

        // Bob receive pre key message
        var result: DRHermes.Result
        var payload: DRHermes.Message
        val output = bob.processIncoming(message, "b1")

        // Assert Result is nothing to decrypt
        result = output.first
        // NothingToDecrypt is expected here because the text arrived in the clear. Bob is meant to
        // use the offer to build his side of the session.
        check(result is DRHermes.Result.NothingToDecrypt)

        // Assert Alice's message is plain
        payload = output.second
        assertPlain(payload, "Hello Bob!")

        // Bob send message (encrypted)
        message = bob.processOutgoing("Hello Alice!", "b1")

        // Assert message is encrypted
        assertEncrypted(message)

        // Alice receive regular message
        val output1 = alice.processIncoming(message, "a1")

        // Assert result is decrypted
        result = output1.first
        // Logs the actual variant before the check, so the logcat shows what came back if the
        // check throws.
        Log.d("DRHermes", "result: " + result.toString())
        check(result is DRHermes.Result.Decrypted)

        // Assert message is plain
        payload = output1.second
        assertPlain(payload, "Hello Alice!")

        // Clean
        cleanup(arrayOf(alice, bob))
        Log.d("DRTests","Hermes test sendReceive completed with success in ${System.currentTimeMillis() - startTime} milli seconds")
    }

    /**
     * Both sides send keyed messages before either has received anything, so offers cross. Each
     * side then processes the other's offer, and both must still be able to decrypt what the other
     * sends afterwards.
     */
    fun simultaneousKeyExchange(){
        val startTime = System.currentTimeMillis()

        val (alice, bob) = aliceBob()

        // First alice establish the session

        var message = alice.processOutgoing("Hello Bob!", "a1")
        var result: DRHermes.Result
        val bobMessage = bob.processOutgoing("Hello Alice!", "b1")

        // The results of these two calls are ignored; they only exchange offers before the
        // encrypted round.
        alice.processIncoming(bobMessage, "a1")
        bob.processIncoming(message, "b1")

        // Alice and Bob both send message

        var messageAlice = alice.processOutgoing("Bye Bob!", "a1")
        var messageBob = bob.processOutgoing("Bye Alice!", "b1")

        // Assert messages are encrypted
        assertEncrypted(messageAlice)
        assertEncrypted(messageBob)


        // Bob receive a's message
        var output = bob.processIncoming(messageAlice, "b1")

        // Keeps Bob's result because output is reassigned to Alice's result on the next call.
        var outputBob = output

        // Alice receive b's message
        output = alice.processIncoming(messageBob, "a1")

        var outputAlice = output

        // Assert both are resolved successfully
        result = outputBob.first
        check(result is DRHermes.Result.Decrypted)

        result = outputAlice.first
        check(result is DRHermes.Result.Decrypted)


        val bobReceivedMessage = outputBob.second
        assertPlain(bobReceivedMessage, "Bye Bob!")

        val aliceReceivedMessage = outputAlice.second
        assertPlain(aliceReceivedMessage, "Bye Alice!")


        // Clean
        cleanup(arrayOf(alice, bob))
        Log.d("DRTests","Hermes test simultaneousKeyExchange completed with success in ${System.currentTimeMillis() - startTime} milli seconds")
    }

    /**
     * After Alice renews her local identity while keeping her stored session, a message Bob sends
     * under the old session yields LocalIdentityChanged. Alice's next message is keyed again, and
     * the session re-forms so that Bob's following message decrypts.
     */
    fun identityChange(){
        val startTime = System.currentTimeMillis()

        val (alice, bob) = aliceBob()

        // First alice establish the session

        var message = alice.processOutgoing("Hello Bob!", "a1")
        var result: DRHermes.Result
        var payload: DRHermes.Message
        val bobMessage = bob.processOutgoing("Hello Alice!", "b1")

        alice.processIncoming(bobMessage, "a1")
        var output = bob.processIncoming(message, "b1")

        //Renew alice's identity
        alice.doubleRatchet.renewLocalIdentity()

        // Bob send message
        message = bob.processOutgoing("Bye Alice!", "b1")

        // Alice receive Bob's message
        output = alice.processIncoming(message, "a1")

        // Assert result is LocalIdentityChanged
        result = output.first
        // Alice's session was built with her previous identity, so Bob's message is reported as
        // LocalIdentityChanged rather than decrypted.
        check(result is DRHermes.Result.LocalIdentityChanged)

        // Alice send message
        message = alice.processOutgoing("Bye Bob!", "a1")

        // Assert alice's message is plain and has a prekey message
        assertKeyed(message, "Bye Bob!")

        // Bob receive Alice's message
        output = bob.processIncoming(message, "b1")

        // Assert result is NothingToDecrypt
        result = output.first
        check(result is DRHermes.Result.NothingToDecrypt)

        // Bob send regular message
        message = bob.processOutgoing("Hello again Alice!", "b1")

        // Alice receive Bob's regular message
        output = alice.processIncoming(message, "a1")

        // Assert result is decrypted
        result = output.first
        check(result is DRHermes.Result.Decrypted)

        // Assert message
        payload = output.second
        assertPlain(payload, "Hello again Alice!")

        // Clean
        cleanup(arrayOf(alice, bob))
        Log.d("DRTests","Hermes test identityChange completed with success in ${System.currentTimeMillis() - startTime} milli seconds")
    }

    /**
     * clear followed by renewLocalIdentity stands for an app reinstall on Alice's side. Unlike
     * identityChange, Alice has no stored session left, so Bob's message under his old session
     * yields NoSession.
     */
    fun appReinstall(){
        val startTime = System.currentTimeMillis()

        val (alice, bob) = aliceBob()

        // First establish the session

        var message = bob.processOutgoing("Hello Alice!", "b1")
        alice.processIncoming(message, "a1")

        message = alice.processOutgoing("Hello Bob!", "a1")
        bob.processIncoming(message, "b1")

        //Delete everything in Alice (Entire app)
        alice.doubleRatchet.clear()

        // The order matters: renewing after clear leaves Alice with a fresh identity and no
        // sessions.
        alice.doubleRatchet.renewLocalIdentity()

        // Bob send message
        message = bob.processOutgoing("Bye Alice!", "b1")

        // Alice receive Bob's message
        val output = alice.processIncoming(message, "a1")

        //Assert result is NoSession
        val result = output.first
        check(result is DRHermes.Result.NoSession)


        // Clean
        cleanup(arrayOf(alice, bob))
        Log.d("DRTests","Hermes test appReinstall completed with success in ${System.currentTimeMillis() - startTime} milli seconds")
    }

    /**
     * Like appReinstall, but Alice then sends a new keyed message and is handed the same old
     * message from Bob again. It must still yield NoSession, so sending an offer alone does not
     * let Alice read messages from Bob's old session.
     */
    fun appReinstallPrekeyMessage(){
        val startTime = System.currentTimeMillis()

        val (alice, bob) = aliceBob()

        // First alice establish the session

        val message = alice.processOutgoing("Hello Bob!", "a1")

        val bobMessage = bob.processOutgoing("Hello Alice!", "b1")

        alice.processIncoming(bobMessage, "a1")
        bob.processIncoming(message, "b1")

        //Delete everything in Alice (Entire app)
        alice.doubleRatchet.clear()

        alice.doubleRatchet.renewLocalIdentity()

        // Bob send message
        val byeMessage = bob.processOutgoing("Bye Alice!", "b1")

        // Alice receive Bob's message
        var output = alice.processIncoming(byeMessage, "a1")

        //Assert result is NoSession
        check(output.first is DRHermes.Result.NoSession)


        // Send a new prekey message
        alice.processOutgoing("Hello again Bob!", "a1")

        // Alice receive the same messge from Bob
        output = alice.processIncoming(byeMessage, "a1")

        //Assert result is NoSession
        check(output.first is DRHermes.Result.NoSession)

        // Clean
        cleanup(arrayOf(alice, bob))
        Log.d("DRTests","Hermes test appReinstallPrekeyMessage completed with success in ${System.currentTimeMillis() - startTime} milli seconds")
    }

    /**
     * resetSession drops Alice's session for "a1", so her next message is keyed and Bob accepts it
     * with NothingToDecrypt. After that, messages in both directions decrypt.
     */
    fun resetSession(){
        val startTime = System.currentTimeMillis()

        val (alice, bob) = aliceBob()

        var message = alice.processOutgoing("Hello Bob!", "a1")
        var output = bob.processIncoming(message, "b1")

        message = bob.processOutgoing("Hello Alice!", "b1")
        output = alice.processIncoming(message, "a1")

        alice.resetSession("a1")

        check(!alice.hasSession("a1"))

        val prekeyMessage = alice.processOutgoing("Hello again Bob!", "a1")

        output = bob.processIncoming(prekeyMessage, "b1")

        check(output.first is DRHermes.Result.NothingToDecrypt)

        message = bob.processOutgoing("Hello Alice 2!", "b1")

        val outputAlice = alice.processIncoming(message, "a1")

        message = alice.processOutgoing("Hello Bob 2!", "a1")

        val outputBob = bob.processIncoming(message, "b1")

        check(outputAlice.first is DRHermes.Result.Decrypted)

        check(outputBob.first is DRHermes.Result.Decrypted)

        assertPlain(outputAlice.second, "Hello Alice 2!")

        assertPlain(outputBob.second, "Hello Bob 2!")

        // Bob receives the same pre key message again
        bob.processIncoming(prekeyMessage, "b1")

        // Receiving the already-processed pre key message a second time must leave Bob's session
        // in place; the result of that call is not checked.
        check(bob.hasSession("b1"))

        //now we reset alice's session
        alice.resetSession("a1")

        check(!alice.hasSession("a1"))

        //Now we receive a messge from bob again
        message = bob.processOutgoing("Hello again Alice!", "b1")

        output = alice.processIncoming(message, "a1")

        // A message that cannot be decrypted comes back in its Encrypted form rather than as
        // Plain.
        assertEncrypted(output.second)

        check(output.first is DRHermes.Result.NoSession)

        // Clean
        cleanup(arrayOf(alice, bob))
        Log.d("DRTests","Hermes test resetSession completed with success in ${System.currentTimeMillis() - startTime} milli seconds")
    }

    /**
     * Counts listener invocations across the same flow as appReinstall. sessionSecured fires when
     * a party processes the peer's message that completes its session, and never on outgoing
     * calls. remoteIdentityChanged fires when a known peer appears with a new identity.
     */
    fun callbacks(){
        val startTime = System.currentTimeMillis()

        val (alice, bob) = aliceBob()

        //Callbacks

        var aliceSessionSecuredCount = 0
        // The anonymous listeners capture and increment local vars, so the counts are read
        // directly by the checks below.
        alice.doubleRatchet.sessionSecuredListener = object : DoubleRatchet.SessionSecuredListener {
            override fun onSessionSecured(sessionId: String) {
                ++aliceSessionSecuredCount
            }
        }

        var aliceRemoteIdentityChangedCount = 0
        alice.doubleRatchet.remoteIdentityChangedListener = object : DoubleRatchet.IdentityChangedListener {
            override fun onIdentityChanged(sessionId: String, oldIdentity: DRKeys.IdentityKey, newIdentity: DRKeys.IdentityKey) {
                ++aliceRemoteIdentityChangedCount
            }
        }

        var bobSessionSecuredCount = 0
        bob.doubleRatchet.sessionSecuredListener = object : DoubleRatchet.SessionSecuredListener {
            override fun onSessionSecured(sessionId: String) {
                ++bobSessionSecuredCount
            }
        }

        var bobRemoteIdentityChangedCount = 0
        bob.doubleRatchet.remoteIdentityChangedListener = object : DoubleRatchet.IdentityChangedListener {
            override fun onIdentityChanged(sessionId: String, oldIdentity: DRKeys.IdentityKey, newIdentity: DRKeys.IdentityKey) {
                ++bobRemoteIdentityChangedCount
            }
        }

        var message = alice.processOutgoing("Hello Bob!", "a1")

        check(bobSessionSecuredCount == 0)

        check(bobRemoteIdentityChangedCount == 0)

        val bobMessage = bob.processOutgoing("Hello Alice!", "b1")

        check(aliceSessionSecuredCount == 0)


        check(aliceRemoteIdentityChangedCount == 0)

        var output = alice.processIncoming(bobMessage, "a1")

        // Alice's count becomes 1 only after she processes Bob's keyed message; sending her own
        // message earlier did not fire it.
        check(aliceSessionSecuredCount == 1)

        check(aliceRemoteIdentityChangedCount == 0)


        output = bob.processIncoming(message, "b1")

        check(bobSessionSecuredCount == 1)

        check(bobRemoteIdentityChangedCount == 0)

        // Same reinstall sequence as appReinstall. Alice keeps her listeners because they belong
        // to the doubleRatchet object, not to the cleared storage.
        alice.doubleRatchet.clear()

        alice.doubleRatchet.renewLocalIdentity()

        message = bob.processOutgoing("Bye Alice!", "b1")

        check(bobSessionSecuredCount == 1)

        check(bobRemoteIdentityChangedCount == 0)

        output = alice.processIncoming(message, "a1")

        // Bob's message under the old session yields NoSession for Alice and fires neither of her
        // listeners.
        check(aliceSessionSecuredCount == 1)

        check(aliceRemoteIdentityChangedCount == 0)

        message = alice.processOutgoing("Hello again Bob!", "a1")

        check(aliceSessionSecuredCount == 1)

        check(aliceRemoteIdentityChangedCount == 0)

        output = bob.processIncoming(message, "b1")

        check(bobSessionSecuredCount == 1)

        // Bob still holds Alice's old identity, so her new keyed message fires his
        // remoteIdentityChanged once. His sessionSecured count stays at 1.
        check(bobRemoteIdentityChangedCount == 1)

        message = bob.processOutgoing("Hello Again Alice!", "b1")

        check(bobSessionSecuredCount == 1)

        check(bobRemoteIdentityChangedCount == 1)

        output = alice.processIncoming(message, "a1")

        // Bob's reply completes Alice's new session, so her count reaches 2. Her identity counter
        // stays 0 because clear removed her record of Bob's identity.
        check(aliceSessionSecuredCount == 2)

        check(aliceRemoteIdentityChangedCount == 0)

        // Clean
        cleanup(arrayOf(alice, bob))
        Log.d("DRTests","Hermes test callbacks completed with success in ${System.currentTimeMillis() - startTime} milli seconds")
    }
}
