/*
 * Splits a fingerprint string into sixteen equal groups and lays them out as four display lines of
 * four groups each.
 */
package com.evbevik.utils

class DiverseUtils {

    companion object {

        /*
        *  takes a fingerprint as string and returns a nicely
        *  formatted string for displaying a fingerprint
        */
        fun niceFingerprintFormat(fingerprint: String): String {

            // Strings shorter than 32 characters are returned unchanged, so every group has at
            // least two characters.
            if (fingerprint.length < 32) {
                return fingerprint
            }

            // Integer division sets the group width; for 40 characters the width is 2, so only the
            // first 32 characters appear in the output.
            val width = fingerprint.length / 16

            val s0 = fingerprint.substring(0, 1 * width)
            val s1 = fingerprint.substring(1 * width, 2 * width)
            val s2 = fingerprint.substring(2 * width, 3 * width)
            val s3 = fingerprint.substring(3 * width, 4 * width)
            val s4 = fingerprint.substring(4 * width, 5 * width)
            val s5 = fingerprint.substring(5 * width, 6 * width)
            val s6 = fingerprint.substring(6 * width, 7 * width)
            val s7 = fingerprint.substring(7 * width, 8 * width)
            val s8 = fingerprint.substring(8 * width, 9 * width)
            val s9 = fingerprint.substring(9 * width, 10 * width)
            val s10 = fingerprint.substring(10 * width, 11 * width)
            val s11 = fingerprint.substring(11 * width, 12 * width)
            val s12 = fingerprint.substring(12 * width, 13 * width)
            val s13 = fingerprint.substring(13 * width, 14 * width)
            val s14 = fingerprint.substring(14 * width, 15 * width)
            val s15 = fingerprint.substring(15 * width, 16 * width)

            // Groups are joined by two spaces, and each of the four rows ends with "\r\n"; for 64
            // characters this gives rows of four 4-character groups.
            return "$s0  $s1  $s2  $s3\r\n$s4  $s5  $s6  $s7\r\n$s8  $s9  $s10  $s11\r\n$s12  $s13  $s14  $s15\r\n"
        }
    }
}
