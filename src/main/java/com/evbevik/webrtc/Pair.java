/*
 * Read-only two-value tuple, used by Component for the nominated candidate pair.
 */
package com.evbevik.webrtc;

public interface Pair<T1, T2> {
    T1 first();
    T2 second();
}
