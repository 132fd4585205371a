/*
 * Decides whether a string holds emoji-like characters by testing UTF-16 code units against fixed
 * Unicode ranges. A surrogate pair is combined into one code point, a char followed by U+20E3
 * counts on its own, and other single chars are matched against symbol ranges and a short list of
 * values. containsEmoticon scans every position, while beginsWithEmoticon applies a subset of the
 * same tests to the first position only.
 */
package com.evbevik.utils;

public class TextUtils {

    /**
     * Returns true at the first position that passes any test, or false after a full scan. An
     * empty string gives false and a null one throws NullPointerException. The low half of a pair
     * is not skipped, but it lies in no tested range, so it only matters when the next char is
     * U+20E3.
     */
    public static boolean containsEmoticon(String text) {
        for (int i=0, len=text.length(); i<len; i++) {
            char curChar = text.charAt(i);
            // A high surrogate only counts here when a next char exists. As the last char it drops
            // to the single-char tests, none of which match it.
            if ((curChar >= 0xD800) && (curChar <= 0xDBFF) && i + 1 < len) {
                // UTF-16 decoding: for example, 0xD83D followed by 0xDE00 gives 0x10000 + 0x3D *
                // 0x400 + 0x200 = 0x1F600, which falls in the first range below.
                int emojiCharCode = 0x10000 + (curChar - 0xD800) * 0x400 + (text.charAt(i+1) - 0xDC00);
                if (emojiCharCode >= 0x1D000 && emojiCharCode <= 0x1F77F) {
                    // Emotions & pictographs
                    // Transport & map symbols
                    // Regional country flags. With the 2 Flags together, it makes a Country Logo like US, AU, CA.
                    return true;
                }
                // These sub-ranges are checked only here, not by beginsWithEmoticon.
                if ((emojiCharCode >= 0x1F910 && emojiCharCode <= 0x1F91E)
                        || (emojiCharCode >= 0x1F920 && emojiCharCode <= 0x1F927)
                        || (emojiCharCode >= 0x1F933 && emojiCharCode <= 0x1F93E)
                        || (emojiCharCode >= 0x1F940 && emojiCharCode <= 0x1F94B)
                        || (emojiCharCode >= 0x1F950 && emojiCharCode <= 0x1F95E)
                        || (emojiCharCode >= 0x1F980 && emojiCharCode <= 0x1F98F)
                        || (emojiCharCode >= 0x1F990 && emojiCharCode <= 0x1F991)) {
                    // Supplemental Symbols and Pictographs
                    return true;
                }
            } else if (i + 1 < len && text.charAt(i + 1) == 0x20e3) {
                // Combining Enclosing Keycap
                return true;
            } else {
                // Reached for a char that is neither a high surrogate nor followed by U+20E3, so
                // its own value alone decides.
                if ((curChar >= 0x2100 && curChar <= 0x27ff)) {
                    // Miscellaneous Technical Symbols
                    // Dingbats
                    // Miscellaneous Mathematical Symbols-A
                    return true;
                } else if (curChar >= 0x2B05 && curChar <= 0x2b07) {
                    return true;
                } else if (curChar >= 0x2934 && curChar <= 0x2935) {
                    return true;
                } else if (curChar >= 0x3297 && curChar <= 0x3299) {
                    return true;
                } else if (curChar == 0xa9 || curChar == 0xae || curChar == 0x303d ||
                        curChar == 0x3030 || curChar == 0x2b55 || curChar == 0x2b1c ||
                        curChar == 0x2b1b || curChar == 0x2b50) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the first-position tests of containsEmoticon, but a surrogate pair is matched only
     * against 0x1D000..0x1F77F. An empty string throws StringIndexOutOfBoundsException from
     * charAt(0).
     */
    public static boolean beginsWithEmoticon(String text) {
        char curChar = text.charAt(0);
        if ((curChar >= 0xD800) && (curChar <= 0xDBFF) && text.length() > 1) {
            int emojiCharCode = 0x10000 + (curChar - 0xD800) * 0x400 + (text.charAt(1) - 0xDC00);
            if (emojiCharCode >= 0x1D000 && emojiCharCode <= 0x1F77F) {
                // Emotions & pictographs
                // Transport & map symbols
                // Regional country flags. With the 2 Flags together, it makes a Country Logo like US, AU, CA.
                return true;
            }
        } else if (text.length() > 1 && text.charAt(1) == 0x20e3) {
            // Combining Enclosing Keycap
            return true;
        } else {
            if ((curChar >= 0x2100 && curChar <= 0x27ff)) {
                // Miscellaneous Technical Symbols
                // Dingbats
                // Miscellaneous Mathematical Symbols-A
                return true;
            } else if (curChar >= 0x2B05 && curChar <= 0x2b07) {
                return true;
            } else if (curChar >= 0x2934 && curChar <= 0x2935) {
                return true;
            } else if (curChar >= 0x3297 && curChar <= 0x3299) {
                return true;
            } else if (curChar == 0xa9 || curChar == 0xae || curChar == 0x303d ||
                    curChar == 0x3030 || curChar == 0x2b55 || curChar == 0x2b1c ||
                    curChar == 0x2b1b || curChar == 0x2b50) {
                return true;
            }
        }
        return false;
    }
}
