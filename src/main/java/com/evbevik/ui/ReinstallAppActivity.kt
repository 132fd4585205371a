/*
 * A screen that only shows the reinstall-app layout.
 */
package com.evbevik.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evbevik.R

class ReinstallAppActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reinstall_app)
    }
}
