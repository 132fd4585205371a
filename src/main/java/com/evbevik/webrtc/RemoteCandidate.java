/*
 * Remote-side candidate type used by Component; it exposes only a related RemoteCandidate.
 */
package com.evbevik.webrtc;

public interface RemoteCandidate {
    RemoteCandidate relatedCandidate();
}
