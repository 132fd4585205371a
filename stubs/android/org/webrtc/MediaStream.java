// Stand-in for org.webrtc.MediaStream of Google's WebRTC library (native code that cannot run on this host): only the members the app calls.
package org.webrtc;

public class MediaStream {}
