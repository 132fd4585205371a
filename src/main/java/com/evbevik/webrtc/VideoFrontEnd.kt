package com.evbevik.webrtc

import android.content.Context
import org.webrtc.EglBase

/**
 * The video side of a call: camera, the local and remote renderers and how each is presented.
 * Both start as None: the local view full screen, the remote one hidden.
 */
class VideoFrontEnd(context: Context, listener: Camera.CameraEventListener?,
                    val localRenderer: WebRTCRenderer, val remoteRenderer: WebRTCRenderer,
                    eglBase: EglBase?, direction: Camera.Direction) {

    constructor(context: Context, listener: Camera.CameraEventListener?) :
            this(context, listener, WebRTCRenderer(context), WebRTCRenderer(context), null, Camera.Direction.FRONT)

    sealed class Presentation {
        class None : Presentation()
        class FullScreen : Presentation()
        class Reduced(val where: Where) : Presentation()

        enum class Where { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
    }

    // an EGL base handed in (from the preview) stays its giver's to release
    private val ownsEglBase = eglBase == null
    val eglBase: EglBase = eglBase ?: EglBase.create()
    val camera = Camera(context, direction, listener)
    private var local: Presentation = Presentation.None()
    private var remote: Presentation = Presentation.None()

    init {
        // Both renderers share one EGL context. Only the local view is mirrored.
        localRenderer.init(this.eglBase.eglBaseContext)
        localRenderer.setMirror(true)
        remoteRenderer.init(this.eglBase.eglBaseContext)
    }

    fun getLocalPresentation(): Presentation = local

    fun getRemotePresentation(): Presentation = remote

    fun setLocalPresentation(presentation: Presentation) {
        local = presentation
    }

    fun setRemotePresentation(presentation: Presentation) {
        remote = presentation
    }

    /**
     * Only the presentations trade places. Each renderer keeps its own stream.
     */
    fun swapRenderers() {
        val l = local
        local = remote
        remote = l
    }

    fun release() {
        // The camera stops first, so no frames reach renderers that are being released.
        camera.stop()
        localRenderer.release()
        remoteRenderer.release()
        if (ownsEglBase) eglBase.release()
    }
}
