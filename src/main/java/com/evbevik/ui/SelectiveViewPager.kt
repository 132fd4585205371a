package com.evbevik.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class SelectiveViewPager: ViewPager {

    constructor (context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    private var multiToSingleTouch = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked

        // The raw action matches ACTION_DOWN and ACTION_POINTER_UP of the first pointer; masked
        // POINTER_UP covers other pointer indices.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> multiToSingleTouch = false
            MotionEvent.ACTION_POINTER_UP -> multiToSingleTouch = true
            else -> if (action == MotionEvent.ACTION_POINTER_UP) multiToSingleTouch = true
        }

        // Once a second finger lifts, paging stays off until the next ACTION_DOWN.
        return try {
            // Disable paging gestures for multi-touch events
            if (event.pointerCount == 1 && !multiToSingleTouch) {
                super.onInterceptTouchEvent(event)
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }

    }
}
