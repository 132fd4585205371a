/*
 * Read view of one ICE candidate, built through CandidateFactory and converted by WebRTCUtils;
 * only its id can be changed.
 */
package com.evbevik.webrtc;

public interface Candidate {
    int getId();
    void setId(int id);
    TransportAddress transportAddress();
    int componentId();
    String foundation();
    String type();
    long priority();
    int generation();
    String extendedType();
    TransportAddress relatedAddress();
    StreamInfo stream();
}
