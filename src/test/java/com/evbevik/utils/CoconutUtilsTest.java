/*
 * Pins the number helpers of CoconutUtils, the emoji checks of TextUtils and HttpUtils.post
 * through direct calls with fixed inputs and no Android runtime. The number tests read an snum as
 * three letters followed by six digits and an lnum as its long value, and they check conversion
 * both ways and the ends of the range.
 */
package com.evbevik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import kotlin.Unit;

public class CoconutUtilsTest {

    @Test
    public void snumAndLnumConvertBothWays() {
        // Worked example: 15000000000 splits into 15000 and 000000, and 15000 is 22·676 + 4·26 +
        // 24, the letters w, e and y when a counts as 0.
        assertEquals("wey000000", CoconutUtils.lnum_to_snum(15000000000L));
        assertEquals("aaa000200", CoconutUtils.lnum_to_snum(200L));
        assertEquals(15000000000L, CoconutUtils.snum_to_lnum("wey000000"));
        // Letters are read regardless of case: a, a and b give 1, times 1000000, plus 7 makes
        // 1000007.
        assertEquals(1000007L, CoconutUtils.snum_to_lnum("AaB000007"));
        // zzz999999 is the largest snum, 26³·1000000 − 1 = 17575999999, and it survives the round
        // trip.
        assertEquals("zzz999999", CoconutUtils.lnum_to_snum(CoconutUtils.snum_to_lnum("zzz999999")));
    }

    @Test
    public void anythingButAnSnumGivesMinusOne() {
        // Digits in place of letters, too few digits, separators and null all give -1 rather than
        // an exception.
        assertEquals(-1, CoconutUtils.snum_to_lnum("123456789"));
        assertEquals(-1, CoconutUtils.snum_to_lnum("abc12345"));
        assertEquals(-1, CoconutUtils.snum_to_lnum("abc-123-456"));
        assertEquals(-1, CoconutUtils.snum_to_lnum(null));
    }

    @Test
    public void onlyLnumsOfAnSnumAreValid() {
        assertTrue(CoconutUtils.is_valid_lnum(0));
        // Valid lnums run from 0 to 17575999999; one past that or any negative value fails, and an
        // invalid lnum converts to an empty string.
        assertTrue(CoconutUtils.is_valid_lnum(17575999999L));
        assertFalse(CoconutUtils.is_valid_lnum(17576000000L));
        assertFalse(CoconutUtils.is_valid_lnum(-1));
        assertEquals("", CoconutUtils.lnum_to_snum(-1));
    }

    @Test
    public void keycapIsAnEmoticonButTextCutInsideAnEmojiIsNot() {
        // A lone high surrogate, as left when text is cut inside an emoji, is not counted as an
        // emoticon.
        assertFalse(TextUtils.containsEmoticon("hi \uD83D"));
        assertFalse(TextUtils.beginsWithEmoticon("\uD83D"));
        // A digit followed by the combining keycap mark counts as one, both inside text and at its
        // start.
        assertTrue(TextUtils.containsEmoticon("press 1\u20E3"));
        assertTrue(TextUtils.beginsWithEmoticon("1\u20E3 first"));
    }

    @Test
    public void postSendsAPost() throws Exception {
        String[] sent = new String[1];
        // The custom handler opens a connection that records the request method when the response
        // code is asked for; because connect does nothing, no network is used.
        URL url = new URL(null, "https://127.0.0.1/avatar/delete/1", new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new HttpsURLConnection(u) {
                    @Override public int getResponseCode() { sent[0] = getRequestMethod(); return 200; }
                    @Override public String getCipherSuite() { return null; }
                    @Override public Certificate[] getLocalCertificates() { return null; }
                    @Override public Certificate[] getServerCertificates() { return null; }
                    @Override public void connect() {}
                    @Override public void disconnect() {}
                    @Override public boolean usingProxy() { return false; }
                };
            }
        });
        // post returns the response code, and the callback is a Kotlin function, so the lambda
        // must return Unit.INSTANCE.
        assertEquals(200, HttpUtils.Companion.post(HttpsURLConnection.getDefaultSSLSocketFactory(),
                HttpsURLConnection.getDefaultHostnameVerifier(), url, (ok, code) -> Unit.INSTANCE));
        assertEquals("POST", sent[0]);
    }
}
