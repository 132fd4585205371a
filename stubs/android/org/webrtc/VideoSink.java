// Stand-in for org.webrtc.VideoSink of Google's WebRTC library (native code that cannot run on this host): only the members the app calls.
// No media flows here, so a sink never receives a frame.
package org.webrtc;

public interface VideoSink {}
