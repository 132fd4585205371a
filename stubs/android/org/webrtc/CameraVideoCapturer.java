// Stand-in for org.webrtc.CameraVideoCapturer of Google's WebRTC library (native code that cannot run on this host): only the members the app calls.
// Captures no frames; switchCamera moves to the next device the enumerator lists.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {}

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    private final Camera2Enumerator enumerator;
    private String deviceName;

    CameraVideoCapturer(Camera2Enumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {}

    public void startCapture(int width, int height, int framerate) {}

    public void stopCapture() {}

    public void dispose() {}

    /**
     * The handler is called at once on the caller's thread; WebRTC calls it later from its camera
     * thread.
     */
    public void switchCamera(CameraSwitchHandler handler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            handler.onCameraSwitchError("No camera to switch to");
            return;
        }
        deviceName = names[(Arrays.asList(names).indexOf(deviceName) + 1) % names.length];
        handler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
    }
}
