// Stand-in for org.webrtc.EglBase of Google's WebRTC library (native code that cannot run on this host): only the members the app calls.
// No EGL here: a context is a plain token handed from the base to renderers and capturers.
package org.webrtc;

public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {}
}
