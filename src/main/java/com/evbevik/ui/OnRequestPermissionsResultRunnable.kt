/*
 * Accepts the incoming call again, always on the UI thread.
 */
package com.evbevik.ui

internal class OnRequestPermissionsResultRunnable(private val activity: InCallActivity): Runnable {
    override fun run() {
        activity.runOnUiThread { activity.tryAcceptIncomingCall() }
    }
}
