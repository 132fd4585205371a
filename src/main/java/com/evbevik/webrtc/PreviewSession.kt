/*
 * Shows the front camera in a renderer through its own PeerConnectionFactory, video source and
 * track. startPreview() builds everything once per renderer. stopPreview() tears down the camera
 * capture, track, source, factory and renderer, but keeps the EGL base and the Camera object.
 * release() also frees the EGL base.
 */
package com.evbevik.webrtc

import android.content.Context
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * The own camera shown while an incoming video call rings. Its EGL base outlives stopPreview():
 * the call's front end takes it over; release() frees it.
 */
class PreviewSession(private val context: Context) {
    val eglBase: EglBase = EglBase.create()
    var camera: Camera? = null
        private set
    private var factory: PeerConnectionFactory? = null
    private var source: VideoSource? = null
    private var track: VideoTrack? = null
    private var renderer: WebRTCRenderer? = null

    fun startPreview(renderer: WebRTCRenderer?) {
        // A null renderer, or a preview already running, makes this a no-op, so repeated calls
        // never build a second factory.
        if (renderer == null || this.renderer != null) return
        this.renderer = renderer
        renderer.init(eglBase.eglBaseContext)
        renderer.setMirror(true)
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        val f = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val s = f.createVideoSource(false)
        track = f.createVideoTrack("preview", s).also { it.addSink(renderer) }
        camera = Camera(context, Camera.Direction.FRONT, null).also { it.start(s.capturerObserver, eglBase) }
        factory = f
        source = s
    }

    fun stopPreview() {
        camera?.stop()
        track?.let {
            // The sink is detached before the track is disposed, so the renderer gets no more
            // frames.
            renderer?.let { r -> it.removeSink(r) }
            it.dispose()
        }
        source?.dispose()
        factory?.dispose()
        renderer?.release()
        track = null
        source = null
        factory = null
        renderer = null
    }

    fun release() {
        stopPreview()
        eglBase.release()
    }
}
