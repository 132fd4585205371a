package com.evbevik.webrtc

import android.content.Context
import android.util.AttributeSet
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

/**
 * A renderer that may be initialised and released more than once: the layout's local view is
 * used first by the preview and then by the call's front end.
 */
class WebRTCRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SurfaceViewRenderer(context, attrs) {
    private var initialized = false

    /**
     * A second call before release() is ignored, and release() without init does nothing, so both
     * may repeat.
     */
    fun init(eglContext: EglBase.Context) {
        if (!initialized) {
            init(eglContext, null)
            initialized = true
        }
    }

    override fun release() {
        if (initialized) {
            super.release()
            initialized = false
        }
    }
}
