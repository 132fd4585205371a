/*
 * Builds a Candidate from its parsed fields; WebRTCUtils supplies the one implementation shown.
 */
package com.evbevik.webrtc;

public interface CandidateFactory {
    Candidate candidate(int id, TransportAddress transportAddress, int componentId, int generation, String type, String foundation,
                        long priority, TransportAddress relatedAddress, StreamInfo streamInfo);
}
