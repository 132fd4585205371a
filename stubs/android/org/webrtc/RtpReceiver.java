// Stand-in for org.webrtc.RtpReceiver of Google's WebRTC library (native code that cannot run on this host): only the members the app calls.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
