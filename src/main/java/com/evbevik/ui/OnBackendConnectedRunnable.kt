/*
 * Asks the in-call activity to set up renderers for one video end, passing the activity's current
 * state.
 */
package com.evbevik.ui

import com.evbevik.webrtc.VideoFrontEnd

internal class OnBackendConnectedRunnable(private val end: VideoFrontEnd, private val activity: InCallActivity): Runnable {
    override fun run() {
        activity.setupRenderers(end, activity.state)
    }
}
