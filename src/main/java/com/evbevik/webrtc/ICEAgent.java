/*
 * Contract for the agent behind a call's connection. Both start overloads report local SdpInfo and
 * gathered candidates through Completion callbacks, and one also takes the remote SdpInfo. Other
 * methods add remote info and candidates, control audio and video sending, and release the agent.
 */
package com.evbevik.webrtc;

import java.util.List;

public interface ICEAgent {
    VideoFrontEnd getVideoFrontEnd();
    boolean addVideo();
    void start(MediaType type, Completion<SdpInfo> onReady, Completion<List<Candidate>> onCandidatesGathered);
    void start(MediaType type, SdpInfo remoteSdpInfo, Completion<SdpInfo> onReady, Completion<List<Candidate>> onCandidatesGathered);
    void addRemoteInfo(SdpInfo sdpInfo, Completion<Boolean> result);
    void addRemoteCandidates(List<Candidate> candidates, String ufrag);
    boolean startMedia();
    boolean isVideoPaused();
    boolean pauseVideoSending(boolean paused);
    boolean stopMedia();
    boolean isMuted();
    boolean pauseAudioSending(boolean pause);
    void free();
}
