// Stand-in for org.webrtc.VideoSource of Google's WebRTC library (native code that cannot run on this host): only the members the app calls.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {};

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {}
}
