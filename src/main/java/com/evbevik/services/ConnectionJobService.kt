/*
 * A scheduled job that asks EventReceiver to start XmppConnectionService, then at once reports the
 * job finished.
 */
package com.evbevik.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.util.Log

class ConnectionJobService: JobService() {
    companion object {
        const val TAG = "ConnectionJobService"
        const val RECONNECTION_JOB_ID: Int = 1
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d(TAG, "onStartJob")

        connectAccountIfNeeded()

        // Marks the work done without a reschedule, because starting the service is the whole job.
        jobFinished(params, false)
        return true
    }

    private fun connectAccountIfNeeded() {
        EventReceiver.startXmppService(this, Intent(this, XmppConnectionService::class.java))
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }
}
