/*
 * Candidate gathered on this side, with a link to a related LocalCandidate.
 */
package com.evbevik.webrtc;

public interface LocalCandidate extends Candidate {
    String extendedType();
    LocalCandidate relatedCandidate();
}
