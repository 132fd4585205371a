// Stand-in for org.webrtc.MediaStreamTrack of Google's WebRTC library (native code that cannot run on this host): only the members the app calls.
package org.webrtc;

public abstract class MediaStreamTrack {
    private boolean enabled = true;

    public abstract String kind();

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {}
}
