package com.evbevik.utils

/**
 * A number has two forms: the lnum (a long) the server routes by, and the snum users see, three
 * letters and six digits ("abc123456"). The letters count in base 26 from "aaa" and give the
 * millions of the lnum, the digits its remainder: "aab000007" is 1000007.
 */
class CoconutUtils {

    companion object {

        private const val MILLION = 1_000_000L
        /**
         * 26³ letter triples times a million digits: 17,576,000,000, one past "zzz999999"
         * (17,575,999,999).
         */
        private const val LNUM_LIMIT = 26L * 26 * 26 * MILLION

        @JvmStatic
        fun is_valid_lnum(lnum: Long): Boolean {
            return lnum in 0 until LNUM_LIMIT
        }

        /** Empty for a value that is no lnum (such as the -1 of a number's own label row). */
        @JvmStatic
        fun lnum_to_snum(lnum: Long): String {
            if (!is_valid_lnum(lnum)) return ""
            val letters = (lnum / MILLION).toInt()
            // The letter index 0..17575 written as three base-26 digits: lnum 1000007 gives index
            // 1, so "aab", then "000007".
            return "" + ('a' + letters / 676) + ('a' + letters / 26 % 26) + ('a' + letters % 26) +
                    (lnum % MILLION).toString().padStart(6, '0')
        }

        /** Letters in either case; -1 for anything that is not an snum. */
        @JvmStatic
        fun snum_to_lnum(snum: String?): Long {
            if (snum == null || !snum.matches(Regex("[a-zA-Z]{3}[0-9]{6}"))) return -1
            val s = snum.lowercase()
            // At most 25*676+25*26+25 = 17575, so Int holds it; multiplying by the Long MILLION
            // keeps the result in Long.
            val letters = (s[0] - 'a') * 676 + (s[1] - 'a') * 26 + (s[2] - 'a')
            return letters * MILLION + s.substring(3).toLong()
        }
    }
}

/**
 * Top-level form of [CoconutUtils.lnum_to_snum] for Kotlin callers in this package.
 */
fun lnum_to_snum(lnum: Long): String {
    return CoconutUtils.lnum_to_snum(lnum)
}
