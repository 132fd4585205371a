package com.evbevik.ui

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment

/**
 * Base fragment that keeps its tag across instance state saves and
 * draws its animations on a hardware layer.
 */
open class BaseFragment : Fragment() {
    open val TAG = "BaseFragment"

    /**
     * Set while the hosting activity is in the background.
     */
    protected var isInBackground = false
    var mTag: String? = null

    /**
     * Puts the fragment's view on a hardware layer while the animation runs
     * and removes the layer again when it ends.
     *
     * @param transit The transition
     * @param enter Does the fragment exit or enter view
     * @param nextAnim The next animation
     * @return The Animation result
     */
    override fun onCreateAnimation(
            transit: Int,
            enter: Boolean,
            nextAnim: Int
    ): Animation? {
        // Without an animation from the superclass, a non-zero resource id is loaded here, so
        // callers that pass only an animation resource still get an Animation.
        var anim: Animation? = super.onCreateAnimation(transit, enter, nextAnim)
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(activity, nextAnim)
        }
        if (anim != null) {
            // The layer is set before the animation starts and only while a view exists; it is
            // removed in onAnimationEnd.
            view?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                // Uses the view at the moment the animation ends, which may be null if the view
                // was destroyed meanwhile.
                override fun onAnimationEnd(animation: Animation) {
                    view?.setLayerType(View.LAYER_TYPE_NONE, null)
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
        }
        return anim
    }

    /**
     * The tag is written only when set, so onCreate reads back null when none was stored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val tag = mTag
        if (tag != null) {
            outState.putString("tag", tag)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            mTag = savedInstanceState.getString("tag")
        }
    }

    open fun movingToBackground() {
        isInBackground = true
    }

    open fun movingBackToFront() {
        isInBackground = false
    }

    open fun onBackendConnected() {}
}
