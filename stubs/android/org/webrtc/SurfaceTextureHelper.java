// Stand-in for org.webrtc.SurfaceTextureHelper of Google's WebRTC library (native code that cannot run on this host): only the members the app calls.
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
