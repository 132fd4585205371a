/*
 * Forwards the intent it was started with to MainActivity, then finishes itself.
 */
package com.evbevik.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

class RedirectActivity(): AppCompatActivity() {
    override fun onStart() {
        super.onStart()
        this.intent?.let { intent ->
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // NEW_TASK together with CLEAR_TASK clears the existing task before MainActivity
            // starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.setClass(this.baseContext, MainActivity::class.java)
            this.startActivity(intent)
        }
        // Finishing happens even when there is no intent.
        this.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("RedirectActivity", "onCreate: ${this.intent}")
    }
}
