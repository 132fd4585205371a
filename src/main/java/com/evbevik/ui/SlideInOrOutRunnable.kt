/*
 * Makes the view visible when it slides in. When it slides out, this code changes nothing.
 */
package com.evbevik.ui

import android.view.View

internal class SlideInOrOutRunnable(private val isOut: Boolean, private val view: View): Runnable {
    override fun run() {
        if(!isOut) {
            this.view.visibility = View.VISIBLE
        }
    }
}
