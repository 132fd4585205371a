package com.evbevik.doubleratchet

import java.util.Arrays

/**
 * Session 'id' compared by the content of its bytes.
 */
class SessionTag(val bytes: ByteArray) {

    override fun equals(o: Any?): Boolean {
        return this === o || (o is SessionTag && Arrays.equals(bytes, o.bytes))
    }

    override fun hashCode(): Int {
        return Arrays.hashCode(bytes)
    }

    override fun toString(): String {
        return Arrays.toString(bytes)
    }
}
