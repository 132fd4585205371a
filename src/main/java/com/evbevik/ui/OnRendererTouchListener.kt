/*
 * Makes a view draggable by touch and, on release, animates it to the nearest of four fixed corner
 * positions, while short touches still count as clicks. ACTION_DOWN records the start point, time
 * and the finger-to-view offset. ACTION_MOVE becomes a drag once the finger leaves a 20-px square,
 * and from then on the view follows the finger. ACTION_UP either performs a click on the UI thread
 * or turns the gesture into a velocity that moveToCorner uses to pick a corner and an animation
 * length.
 */
package com.evbevik.ui

import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.abs
import kotlin.math.pow

/**
 * The code treats frame.first as the view's width and frame.second as its height, so the right and
 * bottom positions keep the whole frame on screen. Corner positions are computed once, from the
 * display size at construction.
 */
class OnRendererTouchListener(frame: Pair<Int, Int>, displayMetrics: DisplayMetrics, val activity: XmppActivity): View.OnTouchListener {
    private val minimumMove = 20
    // Candidate resting positions for the view, one per screen corner
    private val topLeft: Pair<Float, Float> = Pair(80.0F, 160.0F)
    /**
     * For example, a 1080-px-wide display and a 300-px-wide frame give x = 1080 - 300 - 80 = 700.
     */
    private val topRight: Pair<Float, Float> = Pair(
        displayMetrics.widthPixels - frame.first - 80.0F,
        160.0F
    )
    private val bottomLeft: Pair<Float, Float> = Pair(
        80.0F,
        displayMetrics.heightPixels - frame.second - 160.0F
    )
    private val bottomRight: Pair<Float, Float> = Pair(
        displayMetrics.widthPixels - frame.first - 80.0F,
        displayMetrics.heightPixels - frame.second - 160.0F
    )
    // Touch tracking state
    private var didMove = false
    /**
     * This is the offset from the finger to the view's left edge, so adding it to the raw finger X
     * keeps the grab point under the finger.
     */
    private var dX = 0.0F
    private var dY = 0.0F
    private var downX = 0.0F
    private var downY = 0.0F
    /**
     * This is the start time of the gesture, used with the start point to compute the release
     * velocity.
     */
    private var downTime = 0L

    override fun onTouch(view: View, e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                didMove = false
                downX = e.rawX
                downY = e.rawY
                downTime = System.currentTimeMillis()
                dX = view.x - e.rawX
                dY = view.y - e.rawY
            }
            MotionEvent.ACTION_CANCEL -> {
                didMove = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Movement under 20 px on both axes still counts as a click, filtering out finger
                // jitter; once the view has been dragged, the gesture stays a drag.
                if (!didMove && abs(e.rawX - downX) < minimumMove && abs(e.rawY - downY) < minimumMove) {
                    this.didMove = false
                } else {
                    this.didMove = true
                    // A zero duration moves the view at once on each move event.
                    view.animate().x(e.rawX + dX).y(e.rawY + dY).setDuration(0).start()
                }
            }
            MotionEvent.ACTION_UP -> {
                val isClick = !didMove
                didMove = false
                if (isClick) {
                    // Treat the touch as a click
                    activity.runOnUiThread {
                        view.performClick()
                    }
                } else {
                    // Handle releasing the view
                    val elapsedTime = System.currentTimeMillis() - downTime
                    // The velocity is in pixels per second. For example, 300 px over 150 ms gives
                    // 1000 * 300 / 150 = 2000.
                    moveToCorner(view, 1000 * (e.rawX - downX) / elapsedTime, 1000 * (e.rawY - downY) / elapsedTime)
                }
            }
        }
        // Returning true consumes every event, so the view keeps receiving the rest of the
        // gesture.
        return true
    }

    private fun moveToCorner(view: View, velocityX: Float, velocityY: Float) {
        // This is the speed, the length of the velocity vector.
        val velocity: Float = Math.sqrt((velocityX.pow(2) + velocityY.pow(2)).toDouble()).toFloat()
        // Predict where the fling would carry the view
        val prediction = Pair(view.x + (velocityX * velocity * 2), view.y + (velocityY * velocity * 2))
        // The nearest corner is chosen by squared distance. On a tie, the first one in the list
        // wins.
        val nearest = listOf(topLeft, topRight, bottomLeft, bottomRight).minBy {
            (it.first - prediction.first).pow(2) + (it.second - prediction.second).pow(2)
        }
        // The duration in ms is the distance divided by the speed. For example, 400 px at 2000
        // px/s gives 200 ms. It is then capped at 500 ms.
        val durationToCorner: Float = Math.sqrt(
            ((nearest!!.first - view.x).pow(2) + (nearest.second - view.y).pow(2)).toDouble()
        ).toFloat() * 1000 / velocity
        view.animate().setInterpolator(DecelerateInterpolator())
                .x(nearest.first)
                .y(nearest.second)
                .setDuration(Math.min(500, durationToCorner.toLong()))
                .start()
    }
}
