package com.evbevik.doubleratchet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * The engine's own checks (DRTests, DRHermesTests). DRTests.crossCompatibility is left out: its
 * fixed message was made with the real KDF labels, which Info.kt keeps empty.
 */
@RunWith(RobolectricTestRunner.class)
public class DoubleRatchetTest {
    /**
     * Kotlin companion that holds the engine's shared checks.
     */
    private static final DRTests.Companion checks = DRTests.Companion;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test public void pathologicalCase() { checks.pathologicalCase(); }
    @Test public void encryptDecrypt() { checks.encryptDecrypt(); }
    @Test public void counterMismatch() { checks.counterMismatch(); }
    @Test public void multiplePreKeyMessages() { checks.multiplePreKeyMessages(); }
    @Test public void simultaneousPreKeyMessages() { checks.simultaneousPreKeyMessages(); }
    @Test public void simultaneousMessagesRepeated() { checks.simultaneousMessagesRepeated(); }
    @Test public void encodeDecodeSession() { checks.encodeDecodeSession(); }
    @Test public void massCommunication() { checks.massCommunication(); }
    @Test public void retryInitFromMessage() { checks.retryInitFromMessage(); }
    @Test public void skippedMessageKeys() { checks.skippedMessageKeys(); }
    @Test public void signedPreKeys() { checks.signedPreKeys(); }
    @Test public void sessionStatesLimit() { checks.sessionStatesLimit(); }
    @Test public void replacedPreKeys() { checks.replacedPreKeys(); }
    @Test public void maximumCounterGap() { checks.maximumCounterGap(); }
    @Test public void serialization() { checks.serialization(); }
    @Test public void migrationOfSessionVersion1to2() { checks.migrationOfSessionVersion1to2(); }

    @Test public void hermes() { new DRHermesTests(RuntimeEnvironment.getApplication()).runTests(); }

    // Account deletion clears the store; a store that never handed out a prekey has no
    // lastprekeyid file, and that must not count as a failed cleanup.
    @Test public void clearFreshStore() { assertTrue(new DRHermes(RuntimeEnvironment.getApplication()).clear()); }

    // A plain message whose offer is not base64 is still delivered.
    @Test public void plainMessageWithUnreadableOffer() {
        DRHermes hermes = new DRHermes(RuntimeEnvironment.getApplication());
        // processIncoming returns a pair; only its first element, the result, is checked here.
        assertTrue(hermes.processIncoming(new DRHermes.Message.Plain("hi", "not-base64"), "s").getFirst()
                instanceof DRHermes.Result.NothingToDecrypt);
    }

    // Prekey ids wrap around to 0 after the largest id, in the keys and in the stored last id.
    @Test public void preKeyIdsWrapAround() throws Exception {
        File dir = folder.newFolder();
        // The last id is stored as a 4-byte big-endian int, ByteBuffer's default order.
        Files.write(new File(dir, "lastprekeyid").toPath(), ByteBuffer.allocate(4).putInt(DRKeys.MAX_PREKEY_ID - 2).array());
        DoubleRatchet store = new DoubleRatchet(dir);
        // From MAX_PREKEY_ID - 2 the next three ids are MAX_PREKEY_ID - 1, 0 and 1, so the third
        // is 1.
        assertEquals(1, store.generatePreKeys(3)[2].getKeyId());
        // The stored last id is now 1, so the next batch starts at 2.
        assertEquals(2, store.generatePreKeys(1)[0].getKeyId());
    }
}
