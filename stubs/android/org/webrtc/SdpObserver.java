// Stand-in for org.webrtc.SdpObserver of Google's WebRTC library (native code that cannot run on this host): only the members the app calls.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
