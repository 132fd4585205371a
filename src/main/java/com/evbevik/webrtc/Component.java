/*
 * Contract for one component of a media stream. It is initialised with an id, ufrag and port
 * values, keeps local and remote candidates that can be looked up by transport address, selects a
 * default candidate and records the nominated local and remote pair.
 */
package com.evbevik.webrtc;

import java.util.List;

public interface Component {
    int id();
    int preferredPort();
    void init(int id, String ufrag, long port, long start, long total);
    int minPort();
    int maxPort();
    void addRemoteCandidate(RemoteCandidate cand);
    RemoteCandidate remoteCandidate(TransportAddress addr);
    void selectDefaultCandidate();
    List<RemoteCandidate> remoteCandidates();
    void setNominatedPair(LocalCandidate local, RemoteCandidate remote);
    Pair<LocalCandidate, RemoteCandidate> nominatedPair();
    List<LocalCandidate> localCandidates();
    void addLocalCandidate(LocalCandidate cand);
    LocalCandidate localCandidate(TransportAddress addr);
}
