/*
 * Wraps WebRTC's Camera2 capture for a call. Construction maps each facing to the first device
 * name seen for it, then picks the wanted direction, else one that exists, else NONE. start()
 * builds one capturer and texture helper, and stop() disposes and clears both, so start() works
 * again after stop(). flip() switches a running capturer asynchronously, or only records the new
 * direction when idle, and in both cases tells the listener.
 */
package com.evbevik.webrtc

import android.content.Context
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.SurfaceTextureHelper

/**
 * The device camera facing the wanted direction, falling back to the other one; NONE when the
 * device has no camera. Capture runs between start() and stop().
 */
class Camera(private val context: Context, direction: Direction, private val listener: CameraEventListener?) {
    enum class Direction { NONE, FRONT, BACK }

    interface CameraEventListener {
        fun onCameraSwitchCompleted(newCameraState: Camera.Companion.CameraState)
    }

    companion object {
        enum class CameraState { FRONT, BACK, NONE }
    }

    private val enumerator = Camera2Enumerator(context)
    private val devices = HashMap<Direction, String>()
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null

    var activeDirection = Direction.NONE
        private set

    init {
        for (name in enumerator.deviceNames) {
            if (enumerator.isFrontFacing(name)) devices.putIfAbsent(Direction.FRONT, name)
            else if (enumerator.isBackFacing(name)) devices.putIfAbsent(Direction.BACK, name)
        }
        // If FRONT is asked for on a device with only a back camera, this gives BACK; if NONE is
        // asked for, it takes whichever key the HashMap yields first.
        activeDirection = if (devices.containsKey(direction)) direction else devices.keys.firstOrNull() ?: Direction.NONE
    }

    fun start(observer: CapturerObserver, eglBase: EglBase) {
        val name = devices[activeDirection] ?: return
        // A second start while capturing does nothing, so two capturers never compete for one
        // device.
        if (capturer != null) return
        val helper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
        capturer = enumerator.createCapturer(name, null).also {
            it.initialize(helper, context, observer)
            // Requests 1280x720 at 30 frames per second.
            it.startCapture(1280, 720, 30)
        }
        textureHelper = helper
    }

    fun stop() {
        capturer?.let {
            it.stopCapture()
            it.dispose()
        }
        // The field is cleared even when no capturer ran, which leaves start() free to build a new
        // one.
        capturer = null
        textureHelper?.dispose()
        textureHelper = null
    }

    /** Turns to the other camera, if the device has one. */
    fun flip() {
        val target = if (activeDirection == Direction.FRONT) Direction.BACK else Direction.FRONT
        // On a device with only one facing, flip() returns here without telling the listener.
        if (!devices.containsKey(target)) return
        val running = capturer
        if (running == null) {
            switched(target)
            return
        }
        running.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                // The direction comes from what the capturer reports, not from target, so
                // activeDirection names the camera actually in use.
                switched(if (isFrontCamera) Direction.FRONT else Direction.BACK)
            }

            override fun onCameraSwitchError(errorDescription: String?) {}
        })
    }

    private fun switched(direction: Direction) {
        activeDirection = direction
        listener?.onCameraSwitchCompleted(if (direction == Direction.FRONT) CameraState.FRONT else CameraState.BACK)
    }
}
