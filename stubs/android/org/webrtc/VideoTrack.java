// Stand-in for org.webrtc.VideoTrack of Google's WebRTC library (native code that cannot run on this host): only the members the app calls.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    public String kind() {
        return "video";
    }

    public void addSink(VideoSink sink) {}

    public void removeSink(VideoSink sink) {}
}
