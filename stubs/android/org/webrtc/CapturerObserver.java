// Stand-in for org.webrtc.CapturerObserver of Google's WebRTC library (native code that cannot run on this host): only the members the app calls.
// No frames are captured here, so the observer is never called.
package org.webrtc;

public interface CapturerObserver {}
